/*
 * A one-shot timer. start runs the task, the background thread sleeps timmer_period milliseconds,
 * and then onPostExecute calls the callback's updateData on the UI thread when a callback was
 * given.
 */
package jalteVia;

import android.os.AsyncTask;

import com.evriMex.Adabtors.CallBackAdapter;

public class Waiter extends AsyncTask
{
	private CallBackAdapter timeNeeder=null;
	private int timmer_period;

	public Waiter(CallBackAdapter timeNeeder, int time)
	{
		this.timeNeeder=timeNeeder;
		this.timmer_period=time;
	}

	public void start()
	{
		execute();
	}

	public int getTimmer_period() {
		return timmer_period;
	}

	/**
	 * The period is read when doInBackground runs, so a change after start may come too late.
	 */
	public void setTimmer_period(int timmer_period) {
		this.timmer_period = timmer_period;
	}

	@Override
	protected Object doInBackground(Object... arg0) 
	{
		try
		{
			// An interrupted sleep ends early, and the callback still follows.
			Thread.sleep(timmer_period);  
		} catch (InterruptedException ie){}

		return null;
	}

	protected void onPostExecute(Object result) 
	{
		super.onPostExecute(result);


		if(timeNeeder!=null)
		{
			timeNeeder.updateData();
		}

	}
}
