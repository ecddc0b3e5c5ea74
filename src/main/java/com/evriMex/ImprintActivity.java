package com.evriMex;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the static imprint text of the layout "imprint".
 */
public class ImprintActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imprint);
	}
}
