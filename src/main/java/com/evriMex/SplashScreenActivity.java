package com.evriMex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jalteVia.CustomExceptionHandler;

/**
 * 
 * the splash screen activity
 *
 */
public class SplashScreenActivity extends Activity {
	/**
	 * Clearing this ends the wait early, because the loop condition checks it on every pass.
	 */
	protected boolean _active = true;
    /**
     * The wait runs in 100 ms steps, so 2000 ms means about 20 sleeps.
     */
    protected int _splashTime = 2000; // time to display the splash screen in ms


    //show the splash screen and then open the login activity
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	
    	  // Installed before anything else so crashes during startup also reach this handler.
    	  Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
    	  
          super.onCreate(savedInstanceState);
          setContentView(R.layout.splash);
          
          // make sure the tour DB controller is created
          ((CMTActivityBase)getApplication()).getTourDBController();
       
          // thread for displaying the SplashScreen
          Thread splashTread = new Thread() {
        	  
              @Override
            public void run() {
                  try {
                      int waited = 0;
                      while(_active && (waited < _splashTime)) {
                          sleep(100);
                          if(_active) {
                              waited += 100;
                          }
                      }
                  } catch(InterruptedException e) {
                      // do nothing
                  } finally {
                      // Runs in finally so the login screen opens even if the sleep is
                      // interrupted.
                      finish();
                      startActivity(new Intent(getApplicationContext(),
                    		  LoginActivity.class));
                      }
              }
          };
          splashTread.start();
    }
  
}
