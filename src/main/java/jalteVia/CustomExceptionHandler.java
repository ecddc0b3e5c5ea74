package jalteVia;

import android.content.Context;

import com.evriMex.CMTActivityBase;

/**
 * Default handler for uncaught exceptions: writes the stack trace to the crash log, marks the
 * crash for MainMenu.checkForCrashes and hands on to the previous default handler.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private static final String debug = "CustomExceptionHandler";
	
	private Thread.UncaughtExceptionHandler defaultUEH;
	
	public CustomExceptionHandler()
	{
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		// the splash screen installs a new handler on every creation, keep the system's one
		if(defaultUEH instanceof CustomExceptionHandler)
		{
			defaultUEH = ((CustomExceptionHandler)defaultUEH).defaultUEH;
		}
	}
	
	public void uncaughtException(Thread thread, Throwable ex)
	{
		Context cx = CMTActivityBase.getAppContext();
		JalteVia.writeInLogFile(cx, true, debug, "uncaughtException", JalteVia.getStackTrace(ex));
		JalteVia.addBoolToSharedPrefrence(cx, SharedPrefrenceKeys.isAppCrashedBefore, true);
		
		if(defaultUEH != null)
		{
			defaultUEH.uncaughtException(thread, ex);
		}
	}
}
