package com.evriMex.controllers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.UserAuthenticationNeederAdabtor;
import com.evriMex.CMTActivityBase;
import com.evriMex.CreateUserActivity;
import com.evriMex.R;
import com.evriMex.TutorialActivity;
import com.evriMex.externelServiceTasks.CategoryUpdaterTask;
import com.evriMex.externelServiceTasks.UserAuthenticationTask;

/**
 * Listener ( controller ) class for CreateUserActivity, responsible for dealing with UI
 * 
 */
public class CreateUserListener implements View.OnClickListener, UserAuthenticationNeederAdabtor {

	/** the context of the view so far**/
	private Context cx; 

	/** pop up messages */
	private AlertDialog alertDialog 			= null;
	private ProgressDialog processDialog		= null;

	/** the user name so far **/
	private String userName = "";
	
	/** the Activity. **/
	CreateUserActivity createUserAct = null;

	public void onClick(View v) {

		// The context is refreshed on every click. It is the only context the dialogs and
		// goToLogin use.
		cx				= v.getContext();
		EditText et;

		switch(v.getId()){
		// Tapping any entry field clears its current text.
		case R.id.email_entry:
			et = (EditText)v;
			et.setText("");
			break;
		case R.id.password_entry:
			et = (EditText)v;
			et.setText("");
			break;
		case R.id.create_user_name_entry:
			et = (EditText)v;
			et.setText("");
			break;
		case R.id.create_email_entry:
			et = (EditText)v;
			et.setText("");
			break;
		case R.id.create_confirm_email_entry:
			et = (EditText)v;
			et.setText("");
			break;
		case R.id.create_password_entry:
			et = (EditText)v;
			et.setText("");
			break;
		case R.id.create_confirm_password_entry:
			et = (EditText)v;
			et.setText("");
			break;
		case R.id.create_account_button:
	        // first,check for internet connection
        	boolean isThereInternet = JalteVia.ensureInternetConnection( cx); 

            // Without a connection, the activity reference is not set and nothing else runs.
            if( !isThereInternet){
            	showMessage( cx.getString( R.string.error_connection_login_message_text));
            	return;
            }
            
//          set reference to the activity (only now can inisialize it).
    		createUserAct = ( CreateUserActivity)cx;
            
			String userId		= createUserAct.getUserID();
			String email		= createUserAct.getEmail();
			String confirmedEmail		= createUserAct.getconfirmedEmail();
			String password		= createUserAct.getPassword();
			String confirmedPassword		= createUserAct.getConfirmedPassword();
			
			// Any empty field ends the click silently, with no message.
			if((JalteVia.stringIsNullOrEmpty( userId))	||(JalteVia.stringIsNullOrEmpty(email))
					||(JalteVia.stringIsNullOrEmpty(confirmedEmail))||(JalteVia.stringIsNullOrEmpty(password))||
							(JalteVia.stringIsNullOrEmpty(confirmedPassword))){
				break;
			}
			
			// Checks run in this order and only the first failure is shown.
			if (!(JalteVia.isEmailValid(email))){
				showMessage(cx.getString(R.string.create_usrer_wrong_email));
				break;
			}
			
			if (!(email.equals(confirmedEmail))){
				showMessage(cx.getString(R.string.create_usrer_wrong_confirmed_email));
				break;
			}
				
			// Passwords need at least 6 characters, so "12345" is rejected and "123456" passes.
			if (password.length() < 6){
				showMessage(cx.getString(R.string.create_usrer_short_password));
				break;
			}
			
			if(!(password.equals(confirmedPassword))){
				showMessage(cx.getString(R.string.create_usrer_wrong_confirmed_password));
				break;
			}
			
			String[] paramString			= new String[3];
			// Kept for the success dialog, which authenticationDone shows with this name.
			userName		= userId;				// store the user to use in the "OK" create username. 
			// Parameter order is user id, email, password.
			paramString[0]					= userId;
			paramString[1]					= email;
			paramString[2]					= password;
			
			//call creation async task.
			UserAuthenticationTask task		= new UserAuthenticationTask( this, 0);
			task.authenticate( paramString);
			// The progress dialog stays up until authenticationDone dismisses it.
			processDialog = ProgressDialog.show( cx, "", cx.getString( R.string.tour_team_loading_message));
			break;
		}
	}

	/*This method will be called in case that user created successuly, and present and Alert view and move to login activity
	 * @param cx: the current Context.
	 * @param userId: the user name.
	 */
	private void showCreatedAlert(Context cx, String userId){
		// prompt the save screen:
		AlertDialog.Builder builder	= new AlertDialog.Builder(cx);

		String tmpStr				= cx.getString(R.string.user_created_body_1) + " " + userId + " " + cx.getString(R.string.user_created_body_2); 

		builder.setCancelable(false).setMessage(tmpStr).setTitle(cx.getString(R.string.user_created_title)).
		setPositiveButton(R.string.ok_text,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				AlertDialog.Builder alertbox = new AlertDialog.Builder(cx);
        		alertbox.setMessage(R.string.login_popup);
				alertbox.setNeutralButton(R.string.ok_text, new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface arg0, int arg1) {
	            		arg0.dismiss();
	            		
	            		//turn off test mode
		            	SharedPreferences sharedPrefs = cx.getSharedPreferences("globalSettings",Context.MODE_PRIVATE);
		            	// Test mode is turned off once the new account is confirmed.
		            	sharedPrefs.edit().putBoolean(JalteVia.TestMode,false).commit();
		            	
		            	//mark the new user tutorial to be opened
		            	if( sharedPrefs.getString( JalteVia.tutorialOpened, "0").equalsIgnoreCase("0")){
		    				sharedPrefs.edit().putString( JalteVia.tutorialOpened, TutorialActivity.NEW_USER_TUTORIAL).commit();
		    			}
	            	
	            	goToLogin();
	            	}
	            });
						alertbox.show();	
					}
					});
		AlertDialog alert	= builder.create();
		alert.show();
	}


	/**
	 * Called when user click ok in the created dialog. will release the create user view and call the login page.
	 */
	private void goToLogin(){
		// Requires that the last clicked view belonged to a CreateUserActivity.
		CreateUserActivity createUsr		= ( CreateUserActivity)cx;
		((CMTActivityBase)createUsr.getApplication()).setRedirectFromLoginToMainMenu(true);

		createUsr.finish();

	}

	/**
	 * Helper function, used to present alert dialog with the message that is also used as value.
	 * @param message: what to present at the alert text body.
	 */
	private void showMessage(String message){
		// Reuses one dialog, so a new message replaces the text of the previous one.
		alertDialog		= createDialog();
		alertDialog.setMessage(message);

		try{ alertDialog.show();}
		catch(Exception e){	}			// show may throw when rotating...

	}

	/** helper function, create the alert Dialog, to avoid dialog crated twice. It allows only once.
	 */
	private AlertDialog createDialog(){

		// The dialog is built once from the context current at that moment.
		if (alertDialog == null){
			AlertDialog.Builder builder = new AlertDialog.Builder(cx);
			builder.setMessage("").setCancelable(false).setPositiveButton(cx.getString(R.string.ok_text), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
					dialog.dismiss();
				}
			});

			alertDialog		= builder.create();
		}
		return alertDialog;
	}

	/* called when the authentication process is done
	 * @param status: 1 if creation succeed
	 * @param message: the string to show in case of failure.
	 */
	public void authenticationDone(int status,
			String message) {

		if( processDialog	!= null){ 
			try{ processDialog.dismiss();}
			catch(Exception e){}			// dismiss may throw when rotating...
		}
		// Only status 1 counts as success. Any other status shows the message passed in.
		if(status	==	1){
			showCreatedAlert(cx, this.userName);

			// here, make an asinctask for the category list, to download it to the client's DB. 
			CategoryUpdaterTask task = new CategoryUpdaterTask( createUserAct.getApplicationContext());
			// do the category task.
			task.execute();
			
		}else{
			showMessage( message);
		}
	}

	public Context getContext() {
		return cx;
	}
}
