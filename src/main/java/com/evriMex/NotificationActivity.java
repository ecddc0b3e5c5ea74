/*
 * An activity that only runs the base onCreate and sets no content view.
 */
package com.evriMex;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
    }
}
