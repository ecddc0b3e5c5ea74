/*
 * Shows the sign-in screen, and skips ahead to the main menu when a saved authentication token
 * exists and test mode is off. onCreate reads the "globalSettings" shared preferences, inflates
 * the layout, attaches one listener to the login, test-mode and new-account buttons, and turns the
 * forgot-password text into a link. onResume repeats the skip check, using a flag held by the
 * application object. goToMainMenu starts GPS tracking according to the stored tour state, opens
 * the main menu and finishes this activity. getEmail and getPassword expose the typed credentials.
 */
package com.evriMex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jalteVia.JalteVia;

import com.evriMex.controllers.LoginListener;

public class LoginActivity extends Activity {

	private static final String debug = "Login_Activity";
	EditText email;
	EditText password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sh = getSharedPreferences("globalSettings", MODE_PRIVATE);
		String accessToken = sh.getString("CMTAuthenticationToken", null);
		boolean inTestMode = sh.getBoolean(JalteVia.TestMode, false);

		// A null or empty token, or test mode being on, keeps the user here; otherwise
		// goToMainMenu finishes this activity, though the rest of onCreate still runs.
		if (!JalteVia.stringIsNullOrEmpty(accessToken) && !inTestMode) {
			goToMainMenu();
		} else {
			JalteVia.getServiceURL(getApplicationContext());
		}

		setContentView(R.layout.check_my_tour_authentication_layout_new);
		// The same listener instance serves all three buttons below.
		LoginListener loginListener = new LoginListener();
		Button loginButton = (Button) findViewById(R.id.login_button);

		loginButton.setOnClickListener(loginListener);

		Button TestModeLoginButton = (Button) findViewById(R.id.test_mode_button);
		Button newAccountButton = (Button) findViewById(R.id.new_account_button);
		newAccountButton.setOnClickListener(loginListener);
		TestModeLoginButton.setOnClickListener(loginListener);
		email = (EditText) findViewById(R.id.email_entry);
		password = (EditText) findViewById(R.id.password_entry);
		TextView textView = (TextView) findViewById(R.id.privacy_link);
		Resources res = this.getResources();
		// Wraps the view's existing text in an anchor whose target comes from a string resource;
		// LinkMovementMethod makes that anchor respond to taps.
		textView.setText(Html.fromHtml("<a href=\""
				+ res.getString(R.string.forgot_password_link) + "\">"
				+ textView.getText() + "</a>"));
		textView.setMovementMethod(LinkMovementMethod.getInstance());

	}

	@Override
	public void onBackPressed() {
		// Sends the whole task to the background instead of finishing, so Back leaves this screen
		// alive.
		moveTaskToBack(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences sh = getSharedPreferences("globalSettings", MODE_PRIVATE);
		boolean inTestMode = sh.getBoolean(JalteVia.TestMode, false);
		if (((CMTActivityBase) getApplication())
				.isRedirectFromLoginToMainMenu()) {
			if (!inTestMode) {
				goToMainMenu();
			}
		}
	}

	public void goToMainMenu(){

		ProgressDialog processDialog = ProgressDialog.show(LoginActivity.this,
				"", "");

		startGpsService();

		Intent menu = new Intent(LoginActivity.this, MainMenu.class);
		menu.addCategory(Intent.CATEGORY_LAUNCHER);
		menu.setAction(Intent.ACTION_MAIN);

		startActivity(menu);
		processDialog.dismiss();

		// Removes the login screen, so Back from the main menu does not return to it.
		finish();
	}

	public String getEmail() {
		// Returns an empty string until onCreate has bound the field.
		if (email != null) {
			return email.getText().toString();
		}
		return "";
	}

	public String getPassword() {
		if (password != null) {
			return password.getText().toString();
		}
		return "";
	}

	// Starts the GPS service depending on the stored tour state
	private void startGpsService() {
		try {
			int state = ((CMTActivityBase) getApplication())
					.getTourDBController().getTourState();

			// States 3, 6 and 4 start the service with false and state 1 with true; any other
			// state starts nothing, and any exception, for example from the cast or the database
			// call, is swallowed.
			if (state == 3
					|| state == 6
					|| state == 4) {
				((CMTActivityBase) getApplication()).runGPSService(false);
			} else if (state == 1) {
				((CMTActivityBase) getApplication()).runGPSService(true);
			}
		} catch (Exception e) {

		}

	}

}
