/*
 * Handles the login screen's buttons and receives the result of the user authentication it starts.
 * A login click checks connectivity and the entered email, sends the test account's credentials
 * into the test-mode flow, and otherwise starts a UserAuthenticationTask with this object as its
 * callback target while a progress dialog is shown. The test-mode button asks for confirmation
 * before logging in with the test credentials from resources. The sign-up button opens account
 * creation. authenticationDone closes the progress dialog and, on success, records in the
 * "globalSettings" preferences whether the login was a test login, starts follow-up tasks and
 * leads to the main menu; on failure it shows the message.
 */
package com.evriMex.controllers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.UserAuthenticationNeederAdabtor;
import com.evriMex.CreateUserActivity;
import com.evriMex.LoginActivity;
import com.evriMex.R;
import com.evriMex.TutorialActivity;
import com.evriMex.externelServiceTasks.CategoryUpdaterTask;
import com.evriMex.externelServiceTasks.GetTokenTask;
import com.evriMex.externelServiceTasks.UserAuthenticationTask;

public class LoginListener implements View.OnClickListener,UserAuthenticationNeederAdabtor{

	private android.app.AlertDialog.Builder alertbox;
	private Context cx;
	LoginActivity login = null;
	@Override
	public void onClick(View v){// implement all the button clicks. 
		// The clicked view's context is kept as both the LoginActivity and the Context, because
		// the dialog callbacks, startTestMode and authenticationDone use these fields later.
		login = (LoginActivity)v.getContext();
		cx = v.getContext();
		boolean isThereInternet = JalteVia.ensureInternetConnection(cx);
		switch(v.getId())
		 {
		    case R.id.login_button:	
		    			if(!isThereInternet) {
		    				showMessage(cx.getString(R.string.error_connection_login_message_text));
		    				break;		
		    			}	    	
				    	String email	= login.getEmail();
				    	String password = login.getPassword();
				    	// With an empty email or password nothing happens: no message is shown and
				    	// no task starts.
				    	if(!JalteVia.stringIsNullOrEmpty(email) && !JalteVia.stringIsNullOrEmpty(password)){
				    		if(!JalteVia.isEmailValid(email)) {
				    			showMessage(cx.getString(R.string.create_usrer_wrong_email));
			    				break;
				    		}
				    		//check for the test user:
				    		else if(email.equalsIgnoreCase(login.getString(R.string.test_user_mail))&&
				    				password.equalsIgnoreCase(login.getString(R.string.test_user_pwd))){
				    			// Test credentials (both compared case-insensitively) rerun
				    			// onClick with the test-mode button, so the user gets the
				    			// test-mode warning instead of a regular login.
				    			onClick(login.findViewById(R.id.test_mode_button));
				    			break;
				    		}
				    		String[] params = {email,password};	
				    		UserAuthenticationTask task = new UserAuthenticationTask(this,1);
				    		task.authenticate(params);
				    		cx.getSharedPreferences("globalSettings",Context.MODE_PRIVATE);
				    		processDialog = ProgressDialog.show(cx, "", login.getString(R.string.login_dialog_text));
				    		// Cleared so that a later authenticationDone stores test mode as false
				    		// for this login.
				    		lastWasTestMode = false;
				    	}
		        	break;
		    case R.id.test_mode_button:
		    		AlertDialog.Builder builder1 = new AlertDialog.Builder(cx);
		    		builder1.setMessage(cx.getString(R.string.test_mode_start_warning))
		    			   	.setCancelable(false)
		    			   	.setTitle(cx.getString(R.string.test_mode_start_warning_title))
		    			   	.setPositiveButton(cx.getString(R.string.ok_text), new DialogInterface.OnClickListener() {
		    			   		public void onClick(DialogInterface dialog, int id) {
		    			   			dialog.dismiss();	
		    			   			// Set before startTestMode so a successful authentication
		    			   			// records test mode and skips the token task.
		    			   			lastWasTestMode = true;
		    			   			startTestMode();
		    			   	   }
		    			   })
		    			   	.setNegativeButton(cx.getString(R.string.test_mode_signup), new DialogInterface.OnClickListener() {
		    			   			public void onClick(DialogInterface dialog, int id) {
		    			   				dialog.dismiss();
		    			   				Intent createUser = new Intent(login,CreateUserActivity.class);
		    			   				login.startActivity(createUser);
		    			   	   }
		    			   	});
		    		AlertDialog alert1 = builder1.create();
		    		alert1.show();   		
		    		break;   		   		
		    case R.id.new_account_button:
		    		Intent createUser = new Intent(login,CreateUserActivity.class);
		    		login.startActivity(createUser); 
		    		break;
	  }		
	}
	private AlertDialog alertDialog=null;
	private ProgressDialog processDialog = null;
	boolean lastWasTestMode = false;// indicates on the last activity- test login or regular.

	private void startTestMode() // log in with the test user, or go straight to the main menu if already in test mode.
	{  
		SharedPreferences sh = cx.getSharedPreferences("globalSettings",Context.MODE_PRIVATE);
		// If the preference already says test mode, no authentication runs and the user goes
		// straight to the main menu.
		boolean inTestMode = sh.getBoolean(JalteVia.TestMode, false);
		if (inTestMode){
			login.goToMainMenu();
		}else{
			boolean isThereInternet = JalteVia.ensureInternetConnection(cx);
			
			if(!isThereInternet) {
				showMessage(cx.getString(R.string.error_connection_login_message_text));
			}
			else{
				String email = cx.getResources().getString(R.string.test_user_mail);
				String password = cx.getResources().getString(R.string.test_user_pwd);
				String[] params = {email,password};	
				UserAuthenticationTask task = new UserAuthenticationTask(this,1);
				task.authenticate(params);
				processDialog = ProgressDialog.show(cx, "", "");
			}
		}
	}	
	
	private void showMessage(String message) {
		alertDialog = createDialog();
 		alertDialog.setMessage(message);
 		alertDialog.show();
	}

	/**
	 * Builds one dialog on first use and returns that same dialog afterwards; showMessage only
	 * swaps its text, so each listener has a single message dialog.
	 */
	private AlertDialog createDialog() {
		if(alertDialog==null)
		{
		AlertDialog.Builder builder1 = new AlertDialog.Builder(cx);
		builder1.setMessage("").setCancelable(false).setPositiveButton(cx.getString(R.string.ok_text), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        	    dialog.dismiss();
        	}
        });
		alertDialog = builder1.create();
		}
		return alertDialog;
		
	}

	@Override
	/**
	 * Called when authentication with external service has been performed. 
	 */
	public void authenticationDone(int status,String message) {
		try{
			if(processDialog!=null)
			processDialog.dismiss();
		}catch(Exception e){}
		// Status 1 counts as success. Any other status shows the message, except that the exact
		// text "invalid email" (in any case) is replaced by a localized one.
		if(status == 1)
		{
			SharedPreferences sh = cx.getSharedPreferences("globalSettings",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sh.edit();
			if(lastWasTestMode)
				editor.putBoolean(JalteVia.TestMode, true).commit();
			else
				editor.putBoolean(JalteVia.TestMode, false).commit();
			// if its the first time open NEW_USER_TUTORIAL.
			if(sh.getString(JalteVia.tutorialOpened, "0").equalsIgnoreCase("0")){
				// The default "0" means no tutorial has been recorded yet, so the first successful
				// login marks the new-user tutorial and later logins keep the stored value.
				sh.edit().putString(JalteVia.tutorialOpened, TutorialActivity.NEW_USER_TUTORIAL).commit();
			}
			CategoryUpdaterTask task = new CategoryUpdaterTask(login.getApplicationContext()); //upadate categories for new user
			task.execute();
			// Categories are refreshed after every successful login, but the token task runs only
			// for regular logins.
			if (!lastWasTestMode)
			{
				GetTokenTask task2 = new GetTokenTask(login.getApplicationContext());
				task2.execute();
			}
			alertbox = new AlertDialog.Builder(login);
 			alertbox.setMessage(R.string.login_popup);
	 		alertbox.setNeutralButton(R.string.ok_text,
	 			       new DialogInterface.OnClickListener()
	 			       {
	 		 		      	  public void onClick(DialogInterface dialog, int arg1)
	 			       	     {
	 			       		 	  dialog.dismiss();
	 			       		   	  // Clears the builder's message after OK; a new builder is made
	 			       		   	  // on the next successful login anyway.
	 			       		   	  emptymessage();
	 				              login.goToMainMenu();
	 			       	      }
	 			        });
 			alertbox.show();
 			    			
		}
		else if(message.equalsIgnoreCase("invalid email"))
		{
			showMessage(login.getString(R.string.login_invalid_email_msg));
		}
		else 
			showMessage(message);
		
	}

	private void emptymessage() {
		alertbox.setMessage("");
	}
	 
	@Override
	public Context getContext()
	{
		// Returns the context of the last click, or null before any click.
		return cx;
	}
}
