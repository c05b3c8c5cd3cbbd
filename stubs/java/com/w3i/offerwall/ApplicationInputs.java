/* Stand-in for the W3i offer wall SDK's application settings: the app id, name and package. */
package com.w3i.offerwall;

public class ApplicationInputs {
	int appId;
	String applicationName;
	String packageName;

	public void setAppId(int appId) { this.appId = appId; }
	public void setApplicationName(String applicationName) { this.applicationName = applicationName; }
	public void setPackageName(String packageName) { this.packageName = packageName; }
}
