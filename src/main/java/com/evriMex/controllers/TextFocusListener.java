package com.evriMex.controllers;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.evriMex.R;

/**
 * TextFocusListener listens for View text edit focus changes and modifies
 * default user messages into empty values
 */
public class TextFocusListener implements View.OnFocusChangeListener {
	private Context cx = null;
	public TextFocusListener()
	{
		
	}
	/**
	 * The given context is used to look up the predefined comment text; without it the view's own
	 * context is used.
	 */
	public TextFocusListener(Context cx)
	{
		this.cx = cx;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// on gaining focus, login and registration fields are always cleared;
		// any other field is cleared only if it still holds the predefined comment text
		if(hasFocus == true){
			switch(v.getId()){
				// These cases cast without a guard, so views with these ids must be EditTexts.
				case R.id.email_entry :
					((EditText) v).setText("");
					break;
				case R.id.password_entry :
					((EditText) v).setText("");
					break;
		    	case R.id.create_user_name_entry :
					((EditText) v).setText("");
		    		break;
		    	case R.id.create_email_entry :
					((EditText) v).setText("");
		    		break;
		    	case R.id.create_confirm_email_entry :
					((EditText) v).setText("");
		    		break;
		    	case R.id.create_password_entry :
					((EditText) v).setText("");
		    		break;
		    	case R.id.create_confirm_password_entry :
					((EditText) v).setText("");
		    		break;
				default :
					// A view that is not an EditText throws here, and the catch leaves it
					// unchanged.
					try {
						Context cx = null;
						if(this.cx != null)
							cx = this.cx;
						else
							cx = v.getContext();
						
						EditText et = (EditText)v;
						// Text differing from the predefined text only in letter case is also
						// cleared.
						if(et.getText().toString().equalsIgnoreCase(cx.getResources().getString(R.string.submit_tour_commentPredefinedText)))
						{
							et.setText("");
						}
					} catch(Exception ex){
						
					}
			}
		}
	}
}
