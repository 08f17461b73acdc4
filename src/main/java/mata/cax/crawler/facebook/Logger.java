/*
 * Appends each message to crawler.log in the given folder after a local yyyy-MM-dd HH:mm:ss
 * timestamp, reopening the file on every call. writeStackTrace logs an exception's full trace the
 * same way, and a failure to log only reaches standard error.
 */
package mata.cax.crawler.facebook;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
	
	private String logFile = null;
	
	public Logger(String crawlerDir)
	{
		logFile = crawlerDir+"/crawler.log";
	}
	
	public void writeLog(String message)
	{
		try
		{
			FileWriter fw = new FileWriter(logFile,true);
			fw.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())+" "+message+"\n");
			fw.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void writeStackTrace(Exception e)
	{
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		writeLog(trace.toString());
	}
}
