/*
 * Shows the account-creation form. The privacy-link text and a site link are rendered as HTML, and
 * the create button is wired to a CreateUserListener. The button is enabled or disabled (with a
 * dimmed background) to follow the privacy check box. Four getters read the email, password and
 * confirmation fields.
 */
package com.evriMex;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.evriMex.controllers.CreateUserListener;
import com.evriMex.controllers.GeneralClickListener;

public class CreateUserActivity extends Activity {

    EditText email;
    EditText confirmedEmail;
    EditText password;
    EditText confirmedPassword;
    Button createBtn = null;
    
	
	 @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_user_layout_new);
        
        TextView privacyLink = (TextView)findViewById(R.id.privacy_link);
        
        privacyLink.setText(Html.fromHtml(getResources().getString(R.string.privacy_link_text)));
        
        TextView appInfo = (TextView)findViewById(R.id.site_link_text);
        Resources res = getResources();
        appInfo.setText(Html.fromHtml("<a href=\"http://" + res.getString(R.string.site_link) + "\">" + appInfo.getText() + "</a>"));
        appInfo.setMovementMethod(LinkMovementMethod.getInstance()); 
        
        ((TextView)findViewById(R.id.privacy_link)).setOnClickListener(new GeneralClickListener());
        
        createBtn = (Button)findViewById(R.id.create_account_button);

        final CreateUserListener loginListener = new CreateUserListener();
        
        createBtn.setOnClickListener(loginListener);
        
        CheckBox privacyCheck = (CheckBox)findViewById(R.id.privacy_check_box);
        
        // The listener keeps the button in step with each later toggle of the box.
        privacyCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					enableCreateBtn();
				}else{
					disableCreateBtn();
				}
			}
		});
        
        // The change listener fires only on changes, so the box's starting state must be applied
        // once by hand, otherwise the button keeps its layout default.
        if (privacyCheck.isChecked()) {
			enableCreateBtn();
		}else{
			disableCreateBtn();
		}
        
        email = (EditText)findViewById(R.id.create_email_entry);
        confirmedEmail = (EditText)findViewById(R.id.create_confirm_email_entry);
        password = (EditText)findViewById(R.id.create_password_entry);
        confirmedPassword = (EditText)findViewById(R.id.create_confirm_password_entry);

    }
	 
	private void enableCreateBtn() {
		createBtn.setEnabled(true);
		createBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button));
	}

	private void disableCreateBtn() {
		createBtn.setEnabled(false);
		Drawable drawableImage = getResources().getDrawable(R.drawable.button_alpha);
		// Alpha 150 of 255 dims the background so the disabled button looks inactive.
		drawableImage.setAlpha(150);
		createBtn.setBackgroundDrawable(drawableImage);
	}
	 
	 /**
	  * The user id is simply the email text.
	  */
	 public String getUserID()
	 {
		 return getEmail();
	 }
	 
	 public String getEmail()
	 {
		 // The fields stay null until the end of onCreate, so before then each getter returns ""
		 // rather than throwing.
		 return ((email!=null)?email.getText().toString():""); 
	 }
	 
	 public String getconfirmedEmail()
	 {
		 return ((confirmedEmail!=null)?confirmedEmail.getText().toString():""); 
	 }
	 
	 public String getPassword()
	 {
		 return ((password!=null)?password.getText().toString():""); 
	 }
	 
	 public String getConfirmedPassword()
	 {
		 return ((confirmedPassword!=null)?confirmedPassword.getText().toString():""); 
	 }
}
