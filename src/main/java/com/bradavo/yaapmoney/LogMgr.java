/*
 * Keeps a process-wide logger with three channels, general, server calls and BI events, each
 * writing to its own file in the app files directory and to a bounded in-memory queue that
 * registered ILogListener objects are told about. At construction each channel's file from the
 * previous run is kept as its "_old" copy and a fresh file is opened. Every public entry point
 * funnels through log(), which does nothing in the PRO environment or when the logs boolean
 * resource is false, and otherwise hands the work to a single background thread so file writes
 * keep submission order. getInstance needs MoneyUtils to already have a context, and its first
 * caller must run on a thread with a Looper, because the constructor opens files and creates a
 * Handler there.
 */
package com.bradavo.yaapmoney;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogMgr {
	public static final String TAG = "TAG";

	/**
	 * Cantidad de líneas en memoria para el log.
	 * El logfile sí mantiene todos los logs.
	 */
	public static final int MEM_QUEUE = 1000;
	/**
	 * Each channel has a current/old file pair; only one previous run per channel survives a
	 * restart.
	 */
	public static final String FILE_OLD_LOG = "log_old.txt";
	public static final String FILE_CURRENT_LOG = "log.txt";
	public static final String FILE_OLD_LOG_SERVER = "server_old.txt";
	public static final String FILE_CURRENT_LOG_SERVER = "server.txt";
	public static final String FILE_OLD_LOG_BI = "bi_old.txt";
	public static final String FILE_CURRENT_LOG_BI = "bi.txt";
	/**
	 * The type selects which output stream and which queue an entry goes to.
	 */
	public enum TYPE {
		LOG, SERVER, BI
	}
	FileOutputStream myOutputStreamLog;
	FileOutputStream myOutputStreamServer;
	FileOutputStream myOutputStreamBI;
	/**
	 * Copy-on-write lets listeners add or remove themselves while a notification loop is
	 * iterating.
	 */
	private List<ILogListener> myListeners = new CopyOnWriteArrayList<ILogListener>();
	/**
	 * A single worker thread runs submitted entries one at a time, so lines reach each file in the
	 * order log() was called.
	 */
	private ExecutorService myExecutor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Each queue holds at most MEM_QUEUE entries; logAsyncBase drops the oldest once that size is
	 * reached.
	 */
	private ArrayList<LogEvent> myQueue = new ArrayList<LogEvent>(MEM_QUEUE);
	private ArrayList<LogEvent> myQueueServer = new ArrayList<LogEvent>(MEM_QUEUE);
	private ArrayList<LogEvent> myQueueBI = new ArrayList<LogEvent>(MEM_QUEUE);
	private Handler mHandler;

	/**
	 * Nivel del queue de líneas en memoria.
	 * El logfile no tiene filtro de nivel.
	 */
	private LEVEL myQueueLevel;
	/**
	 * The level must be set and the files opened before any entry is logged; the Handler binds to
	 * the constructing thread's Looper and is later used to show toasts there.
	 */
	private LogMgr() {
		readLogLevel();
		initFiles();
		mHandler = new Handler();
	}

	private Context getContext() {
		return MoneyUtils.getInstance().getContext();
	}

	/**
	 * For each channel the rotation runs delete old, rename current to old, then create and open a
	 * new current file, so the previous run's file is never overwritten before it is moved.
	 */
	@SuppressWarnings("deprecation")
	private void initFiles(){
		try{
			String pathOldFile = getContext().getFilesDir().getAbsolutePath();
			pathOldFile = pathOldFile + "/" + FILE_OLD_LOG;
			File oldLogFile = new File(pathOldFile);
			if(oldLogFile.exists()){
				oldLogFile.delete();
			}
			String pathNewFile = getContext().getFilesDir().getAbsolutePath();
			pathNewFile = pathNewFile + "/" + FILE_CURRENT_LOG;
			File logFile = new File(pathNewFile);
			if(logFile.exists()){
				logFile.renameTo(new File(pathOldFile));
			}
			File newLogFile = new File(pathNewFile);
			try {
				newLogFile.createNewFile();
				// openFileOutput in private mode truncates the file; if opening fails the stream
				// stays null and that channel then only feeds its queue.
				myOutputStreamLog = getContext().openFileOutput(FILE_CURRENT_LOG, Context.MODE_PRIVATE);
			} catch (IOException e) {
				e.printStackTrace();
			}
			//Server
			pathOldFile = getContext().getFilesDir().getAbsolutePath();
			pathOldFile = pathOldFile + "/" + FILE_OLD_LOG_SERVER;
			File oldLogFileServer = new File(pathOldFile);
			if(oldLogFileServer.exists()){
				oldLogFileServer.delete();
			}
			pathNewFile = getContext().getFilesDir().getAbsolutePath();
			pathNewFile = pathNewFile + "/" + FILE_CURRENT_LOG_SERVER;
			File logFileServer = new File(pathNewFile);
			if(logFileServer.exists()){
				logFileServer.renameTo(new File(pathOldFile));
			}
			File newLogFileServer = new File(pathNewFile);
			try {
				newLogFileServer.createNewFile();
				myOutputStreamServer = getContext().openFileOutput(FILE_CURRENT_LOG_SERVER, Context.MODE_PRIVATE);
			} catch (IOException e) {
				e.printStackTrace();
			}

			//BI
			pathOldFile = getContext().getFilesDir().getAbsolutePath();
			pathOldFile = pathOldFile + "/" + FILE_OLD_LOG_BI;
			File oldLogFileBI = new File(pathOldFile);
			if(oldLogFileBI.exists()){
				oldLogFileBI.delete();
			}
			pathNewFile = getContext().getFilesDir().getAbsolutePath();
			pathNewFile = pathNewFile + "/" + FILE_CURRENT_LOG_BI;
			File logFileBI = new File(pathNewFile);
			if(logFileBI.exists()){
				logFileBI.renameTo(new File(pathOldFile));
			}
			File newLogFileBI = new File(pathNewFile);
			try {
				newLogFileBI.createNewFile();
				myOutputStreamBI = getContext().openFileOutput(FILE_CURRENT_LOG_BI, Context.MODE_PRIVATE);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * The live queue is returned, not a copy, so callers see later additions and removals.
	 */
	public ArrayList getQueue(){
		return myQueue;
	}
	public ArrayList getQueueServer(){
		return myQueueServer;
	}
	public ArrayList getQueueBI(){
		return myQueueBI;
	}
	/**
	 * The contains check keeps a listener from being registered twice and notified twice per
	 * event.
	 */
	public void addLogListener(ILogListener aListener) {
		if(!myListeners.contains(aListener))
			myListeners.add(aListener);
	}
	
	/**
	 * Recorded as "url->result" at INFO level on the server channel, under the same environment
	 * and resource gate as log().
	 */
	public void serverCall(String url, String aResult) {
		if(!MoneyUtils.getInstance().isPROEnvironment()
				&& MoneyUtils.getInstance().getContext().getResources().getBoolean(R.bool.logs)){
			log(url + "->" + aResult, LEVEL.INFO, TYPE.SERVER);			
		}
	}
	
	public void logBI(String aMessage) {
		if(!MoneyUtils.getInstance().isPROEnvironment()
				&& MoneyUtils.getInstance().getContext().getResources().getBoolean(R.bool.logs)){
			log(aMessage, LEVEL.INFO, TYPE.BI);			
		}
	}

	private void notifyListenersServerCall(final LogEvent aNewEvent) {
		for (ILogListener listener:myListeners) {
			listener.serverCall(aNewEvent);
		}
	}

	private void notifyListenersBICall(final LogEvent aNewEvent) {
		for (ILogListener listener:myListeners) {
			listener.biCall(aNewEvent);
		}
	}
	public void removeLogListener(ILogListener aListener) {
		myListeners.remove(aListener);
	}

	protected void notifyListeners(final LogEvent aNewEvent) {
		for (ILogListener listener:myListeners) {
			listener.newEvent(aNewEvent);
		}
	}

	protected void notifyListenersClear() {
		for (ILogListener listener:myListeners) {
			listener.cleared();
		}
	}
	
	/**
	 * Both paths leave the level at DEBUG, the lowest ordinal, so the queue filter in logAsyncBase
	 * lets every level through.
	 */
	private void readLogLevel() {
		myQueueLevel = LEVEL.DEBUG;
		try {
			Log.d(TAG, "Ctx " + MoneyUtils.getInstance().getContext());
			myQueueLevel = LEVEL.DEBUG;
		} catch(Exception ex) {
			Log.e(TAG, "Error reading log level", ex);
		}
	}	
	
	private static LogMgr ourMe;

	/**
	 * Lazily creates the singleton on first call.
	 */
	public static LogMgr getInstance() {
		if (ourMe == null) {
			ourMe = new LogMgr();
		}
		return ourMe;
	}


	/**
	 * The date is captured on the calling thread before submission, so each entry's timestamp
	 * reflects when it was logged, not when the worker got to it.
	 */
	protected void log(String aMessage, LEVEL aLevel, Throwable aException, TYPE aType) {
		if(!MoneyUtils.getInstance().isPROEnvironment()
				&& MoneyUtils.getInstance().getContext().getResources().getBoolean(R.bool.logs)){
			final Date date = new Date();
			myExecutor.submit(new Runnable() {
				@Override
				public void run() {
					if(aType.equals(TYPE.LOG)){
						logAsync(aMessage, aLevel, aException, date);
					}
					else if(aType.equals(TYPE.SERVER)){
						logAsyncServer(aMessage, aLevel, aException, date);
					}
					else if(aType.equals(TYPE.BI)){
						logAsyncBI(aMessage, aLevel, aException, date);
					}
				}			
			});
		}
	}

	/**
	 * After closing, the streams are null, so later entries skip the file write but are still
	 * queued and echoed to logcat.
	 */
	public void close() {
		try {
			myOutputStreamLog.close();
			myOutputStreamLog = null;

			myOutputStreamServer.close();
			myOutputStreamServer = null;

			myOutputStreamBI.close();
			myOutputStreamBI = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void logAsync(final String aMessage, final LEVEL aLevel, final Throwable aException, final Date date) {
		logAsyncBase(aMessage, aLevel, aException, date, myOutputStreamLog, true, myQueue);
	}
	protected void logAsyncServer(final String aMessage, final LEVEL aLevel, final Throwable aException, final Date date) {
		logAsyncBase(aMessage, aLevel, aException, date, myOutputStreamServer, true, myQueueServer);
	}
	protected void logAsyncBI(final String aMessage, final LEVEL aLevel, final Throwable aException, final Date date) {
		logAsyncBase(aMessage, aLevel, aException, date, myOutputStreamBI, true, myQueueBI);
	}

	/**
	 * Log asíncrono. 
	 */
	protected void logAsyncBase(final String aMessage, final LEVEL aLevel, final Throwable aException, final Date date, FileOutputStream aOutputStream, boolean aIncludeToQueue, ArrayList<LogEvent> aQueue){
		// File writes happen regardless of level; only the in-memory queue is filtered. Each line
		// is flushed immediately so it reaches the file even if the process dies.
		if(aOutputStream!=null){
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(date);
			// Fields are zero-padded, with the time written as hour:minute:second:millis, for
			// example 9:05:07 and 42 ms become "09:05:07:042", followed by the level name and the
			// message.
			String line = String.format("%04d-%02d%02d %02d:%02d:%02d:%03d %s %s\n", cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH) + 1, // Java Calendar base 0
					cal.get(Calendar.DAY_OF_MONTH),
					cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE),
					cal.get(Calendar.SECOND),
					cal.get(Calendar.MILLISECOND),
					aLevel.name(),
					aMessage);
			try {
				aOutputStream.write(line.getBytes());
				aOutputStream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// All three channel helpers pass true, so every entry is also echoed to logcat under TAG
		// at the matching priority; only ERROR passes the throwable.
		if(aIncludeToQueue){
			final LogEvent event = new LogEvent(aMessage, date, aLevel, aException);
			//Se muestra también en logcat.
			if (aLevel == LEVEL.DEBUG) {
				Log.d(TAG, aMessage);
			} else if (aLevel == LEVEL.INFO) {
				Log.i(TAG, aMessage);
			} else if (aLevel == LEVEL.WARN) {
				Log.w(TAG, aMessage);
			} else if (aLevel == LEVEL.ERROR) {
				Log.e(TAG, aMessage, aException);
			}
			// The filter compares enum ordinals, so the DEBUG, INFO, WARN, ERROR declaration order
			// defines severity.
			if (aLevel.ordinal()<myQueueLevel.ordinal()) {
				return;
			}
			// Locking the singleton keeps queue changes on the worker thread from interleaving
			// with clear() called from another thread.
			synchronized(ourMe){
				// With 1000 entries already queued, the oldest is removed before the new one is
				// added, so the size stays at 1000.
				if (aQueue.size() == MEM_QUEUE) {
					aQueue.remove(0);
				}
				aQueue.add(event);
				notifyListeners(event);
			}
		}
	}

	protected void log(String aMessage, LEVEL aLevel, TYPE aType) {
		log(aMessage, aLevel, null, aType);
	}

	public void debug(String aMessage) {
		log(aMessage, LEVEL.DEBUG, TYPE.LOG);
	}

	public void info(String aMessage) {
		log(aMessage, LEVEL.INFO, TYPE.LOG);
	}

	public void warn(String aMessage) {
		log(aMessage, LEVEL.WARN, TYPE.LOG);
	}

	/**
	 * On error the device vibrates when MoneyUtils reports valid stored data, and a toast asks the
	 * user to export the log.
	 */
	public void error(String aMessage, Throwable aException) {
		if(!MoneyUtils.getInstance().isPROEnvironment()
				&& MoneyUtils.getInstance().getContext().getResources().getBoolean(R.bool.logs)){	
			boolean vibrate = true;
			if(vibrate && MoneyUtils.isValidNoMatterUserInfo()){
				MoneyUtils.vibrate(MoneyUtils.getInstance().getContext());
			}
			// The exception message is appended to the text, and the full stack trace is queued as
			// a separate ERROR entry ahead of the message entry.
			if (aException != null) {
				aMessage += "." + aException.getMessage();

				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				aException.printStackTrace(pw);
				String s = sw.toString();
				log(s, LEVEL.ERROR, TYPE.LOG);
			}
			log(aMessage, LEVEL.ERROR, aException, TYPE.LOG);
			// Posting through mHandler runs the toast on the Looper thread that built LogMgr,
			// since the logging thread cannot show UI.
			mHandler.post(new ToastRunnable(getContext().getString(R.string.log_error_please_export)));
		}
	}

	/**
	 * Uses the application context so the toast does not depend on any activity still being alive.
	 */
	private class ToastRunnable implements Runnable {
		String mText;

		public ToastRunnable(String text) {
			mText = text;
		}

		@Override
		public void run() {
			Toast.makeText(getContext().getApplicationContext(), mText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Matching entries are collected first and removed afterwards, because removing during
	 * iteration would make the iterator throw ConcurrentModificationException.
	 */
	protected void logLevelChanged() {
		ArrayList<LogEvent> listToRemove = new ArrayList<LogEvent>();
		Iterator<LogEvent> it = myQueue.iterator();
		readLogLevel();
		while (it.hasNext()) {
			LogEvent event = it.next();
			if (event.getLevel().ordinal()<myQueueLevel.ordinal()) {
				listToRemove.add(event);
			}
		}
		for (LogEvent event:listToRemove) {
			myQueue.remove(event);
		}
	}

	/**
	 * Empties all three queues under the same lock as additions, then tells listeners; the log
	 * files are left untouched.
	 */
	public void clear() {
		synchronized(ourMe){
			myQueue.clear();
			myQueueServer.clear();
			myQueueBI.clear();
			notifyListenersClear();
		}
	}

	public enum LEVEL {
		DEBUG, INFO, WARN, ERROR	
	}

	/**
	 * An entry kept in the in-memory queues; when a throwable is given, its message is appended to
	 * the text at construction.
	 */
	public class LogEvent {
		private String myMessage;
		private Date myDate;
		LEVEL myLevel;
		private Throwable myThrowable;

		public LogEvent(String aMessage, Date aDate, LEVEL aLevel, Throwable aThrowable) {
			myMessage = aMessage;
			myDate = aDate;
			myLevel = aLevel;
			myThrowable = aThrowable;
			if (myThrowable != null) {
				myMessage += ". " + myThrowable.getMessage();
			}
		}

		public String getMessage() {
			return myMessage;
		}
		public void setMessage(String myMessage) {
			this.myMessage = myMessage;
		}
		public Date getDate() {
			return myDate;
		}
		public void setDate(Date myDate) {
			this.myDate = myDate;
		}
		public LEVEL getLevel() {
			return myLevel;
		}
		public void setLevel(LEVEL myLevel) {
			this.myLevel = myLevel;
		}
		public Throwable getThrowable() {
			return myThrowable;
		}
		public void setThrowable(Throwable myThrowable) {
			this.myThrowable = myThrowable;
		}
	}
}
