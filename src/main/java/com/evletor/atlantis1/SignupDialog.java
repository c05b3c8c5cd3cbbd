/*
 * Builds the dialog and wires its buttons. Subscribe shows a modal progress dialog and runs
 * listSubscribe on an AsyncTask's background thread. It then handles the result on the UI thread,
 * where null means success and any other value is error text.
 */
package com.evletor.atlantis1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.draleto.atlantisFree.R;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The newsletter dialog: Subscribe sends the address in EMailField to the MailChimp list mc_list_id
 * with the key mc_api_key (listSubscribe of MailChimp's API 1.3, at the data centre that ends the
 * key) while the uploading dialog shows, then tells the answer and closes on success. Cancel closes.
 */
public class SignupDialog extends Dialog {

	public SignupDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog);
		setTitle(R.string.mc_dialog_title);

		findViewById(R.id.SubscribeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The address is trimmed, and an empty one is still sent; the server's error text
				// is what the user then sees.
				subscribe(((EditText) findViewById(R.id.EMailField)).getText().toString().trim());
			}
		});
		findViewById(R.id.CancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	private void subscribe(String email) {
		final Context context = getContext();
		final ProgressDialog progress = ProgressDialog.show(context, context.getString(R.string.mc_dialog_uploading_title),
				context.getString(R.string.mc_dialog_uploading_desc), true);

		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... email) {
				return listSubscribe(email[0]);
			}

			@Override
			protected void onPostExecute(String error) {
				progress.dismiss();
				new AlertDialog.Builder(context)
						.setTitle(error == null ? "Subscribed" : "Error")
						.setMessage(error == null ? "Thank you! Please confirm the e-mail that is on its way to you." : error)
						.setPositiveButton("OK", null)
						.show();
				// On error the signup dialog stays open with the field as typed, so Subscribe can
				// be pressed again.
				if (error == null)
					dismiss();
			}
		}.execute(email);
	}

	// Returns null when MailChimp took the address, else its error
	private String listSubscribe(String email) {
		Context context = getContext();
		String key = context.getString(R.string.mc_api_key);
		// The data centre is whatever follows the key's last hyphen. For example, a key "abc-us2"
		// gives "us2", and a key with no hyphen uses us1.
		String dataCentre = key.contains("-") ? key.substring(key.lastIndexOf('-') + 1) : "us1";
		try {
			URL url = new URL("http://" + dataCentre + ".api.mailchimp.com/1.3/?method=listSubscribe&output=json"
					+ "&apikey=" + URLEncoder.encode(key, "UTF-8")
					+ "&id=" + URLEncoder.encode(context.getString(R.string.mc_list_id), "UTF-8")
					+ "&email_address=" + URLEncoder.encode(email, "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// For codes of 400 and above the body comes on the error stream, so the error text can
			// still be read.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			// Only the first line of the reply is read.
			String answer = new BufferedReader(new InputStreamReader(in, "UTF-8")).readLine();
			connection.disconnect();
			Log.i("atlantis", "listSubscribe: " + answer);
			// A bare true means success. Any other reply is parsed as JSON and its error field
			// returned, or the raw reply when that field is absent; a reply that is not JSON
			// throws and ends in the catch below.
			if ("true".equals(answer))
				return null;
			return new JSONObject(answer).optString("error", answer);
		} catch (Exception e) {
			// Network and parsing failures both become error text, and an exception with no
			// message gives "Unknown error".
			return e.getMessage() != null ? e.getMessage() : "Unknown error";
		}
	}
}
