/* Stand-in for Amazon's in-app purchasing SDK: an answer to an item data request (none is made). */
package com.amazon.inapp.purchasing;

public class ItemDataResponse {
}
