/*
 * Plain-thread version of the timeout. run sleeps timmer_period ms, then calls notifyTimeOut on
 * this thread rather than the UI thread. An interrupt during the sleep skips the callback.
 * setTimmer_period must be called before start to take effect.
 */
package com.evriMex.serviceGPSAndExternelAndDB;

import com.evriMex.Adabtors.WaitingNeederAdabtor;

public class WaiterThread extends Thread {

	public static final int SLEEP_TIME = 15*1000; // in ms 
	private int timmer_period = SLEEP_TIME;
	
	private WaitingNeederAdabtor timeNeeder = null;
	
	public WaiterThread(WaitingNeederAdabtor adabtor) {
		this.timeNeeder = adabtor;						
	}
	
	public int getTimmer_period() {
		return timmer_period;
	}

	public void setTimmer_period(int timmer_period) {
		this.timmer_period = timmer_period;
	}

	@Override
	public void run() {
	    try {
		    Thread.sleep(timmer_period);
		    timeNeeder.notifyTimeOut();
		}
		catch (InterruptedException e) { 
		   
		}
	}
}
