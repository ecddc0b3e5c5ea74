/*
 * Works as a one-shot timeout. doInBackground sleeps timmer_period ms (15000 by default) on a
 * worker thread, then onPostExecute calls the adaptor's notifyTimeOut on the UI thread.
 */
package com.evriMex.serviceGPSAndExternelAndDB;

import android.os.AsyncTask;

import com.evriMex.Adabtors.WaitingNeederAdabtor;

public class AnotherWaiter extends AsyncTask {

	public static final int SLEEP_TIME = 15*1000; // in ms 
	private int timmer_period = SLEEP_TIME;
	
	private WaitingNeederAdabtor timeNeeder = null;
	
	public AnotherWaiter(WaitingNeederAdabtor adabtor) {
		this.timeNeeder = adabtor;						
	}
	
	public void start(){
		this.execute();
		
	}
	
	public int getTimmer_period() {
		return timmer_period;
	}

	public void setTimmer_period(int timmer_period) {
		this.timmer_period = timmer_period;
	}

	@Override
	protected Object doInBackground(Object... params) {

		try {
		    // cancel(true) interrupts this sleep. Because the task is then cancelled,
		    // onPostExecute is skipped and no timeout is reported.
		    Thread.sleep(timmer_period);
		}
		catch (InterruptedException e) { 
		   
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if(timeNeeder!=null)
			this.timeNeeder.notifyTimeOut();
	}
	
}
