/*
 * Sets up log4j once per process and hands out named loggers. The first getLogger call creates the
 * log directory if needed, then configures one shared LogConfigurator to write a rolling file
 * there and also to logcat. Later calls skip that step and only look up the logger.
 */
package com.veltaza.passbook;

import android.content.Context;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Logger;

public class Log4jHelper {
	final private static LogConfigurator       mLogConfigrator = new LogConfigurator();
	private static boolean configured_flag = false;

	private static void configureLog4j(Context context) {
	   String logDir = Util.logsFileDirectory(context);
	   File checkdir = new File(logDir);
       if (!checkdir.exists())
           checkdir.mkdirs();
	   String fileName = logDir + File.separator + Util.logsFileName();
	   
	   String filePattern = "%d - [%c] - %p : %m%n";
	   int maxBackupSize = 10;
	   // Each file is capped at 1 MiB (1,048,576 bytes), and up to 10 rolled backups are kept.
	   long maxFileSize = 1024 * 1024;

	   configure( fileName, filePattern, maxBackupSize, maxFileSize );
	}

	private static void configure( String fileName, String filePattern, int maxBackupSize, long maxFileSize ) {

	   mLogConfigrator.setFileName( fileName );
	   mLogConfigrator.setMaxFileSize( maxFileSize );
	   mLogConfigrator.setFilePattern( filePattern );
	   mLogConfigrator.setMaxBackupSize( maxBackupSize );
	   mLogConfigrator.setUseLogCatAppender( true );

	   mLogConfigrator.configure();

	}

	public static Logger getLogger(Context context, String name) {
	   // The flag is set only after configuration, so the Context given on the first call decides
	   // where logs go for the rest of the process.
	   if (!configured_flag) {
	       configureLog4j(context);
	       configured_flag = true;
	   }
	   Logger logger = Logger.getLogger( name);
	   return logger;
	}
}
