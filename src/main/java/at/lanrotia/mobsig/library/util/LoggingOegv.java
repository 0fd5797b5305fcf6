/*
 * Sets up file logging once per process, and only when ThemeUtil.isOegv reports true. It builds
 * the log pattern with the app instance id from preferences and prunes old day files in
 * files/logs/vda. It then attaches a logback FileAppender, writing to a file named after today's
 * date, to the "at.lanrotia.mobsig.library" logger at level ALL. A repeat call returns after the
 * pattern is built but before any directory or appender is touched, so only the first call's id
 * appears in log lines. CleanLogDir parses file names with the same dateFormat that
 * configureLogging uses to create them.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.preference.PreferenceManager;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

/**
 * Methods to initalize logging for OEGV.
 * 
 */
public class LoggingOegv {

    /**
     * The ###appID### marker is filled in by configureLogging. The rest is logback conversion
     * words: timestamp with zone offset, thread, level padded to five characters, and logger name
     * shortened to 36 characters.
     */
    private final static String LOG_PATTERN_OEGV =
            " %d{yyyy-MM-dd'T'HH:mm:ss.SSSZ} [###appID###] [LIB-VDA] [0] [%t] %-5level %logger{36} - %msg%n";

    /**
     * Age in whole days at which CleanLogDir deletes a file. With 7, a file dated seven days
     * before today is deleted and one dated six days before is kept.
     */
    private final static int LOG_ROTATION = 7;
    /**
     * Set by the first call that passes the theme check and never reset, so later calls cannot
     * attach a second appender.
     */
    private static boolean logging_oegv_is_initialized = false;
    /**
     * Used both to name new log files and to parse existing names back into dates, so the two must
     * stay in the same format.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    
    private final static String prefKey = "app-log-uuid";    
    
    private LoggingOegv() {
    }
    
    public static void configureLogging(Context ctx) {
        
        if (!ThemeUtil.isOegv(ctx)) {
            return;
        }
        
        String logPattern = LOG_PATTERN_OEGV;
        // Read through the application context's default shared preferences under "app-log-uuid".
        String appInstanceId = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext()).getString(prefKey, null);
        // in case something when wrong, has to be set to avoid 'null' in the log output
        if (appInstanceId == null) {
            appInstanceId = "0";
        }

        logPattern = logPattern.replaceAll("###appID###", appInstanceId);

        // The flag is checked only after the id lookup, so every call still reads preferences even
        // when it then returns.
        if (logging_oegv_is_initialized) {
            return;
        }

        logging_oegv_is_initialized = true;

        File baseDir = ctx.getFilesDir();

        File logDir = new File(baseDir, "logs");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        
        File logVdaDir = new File(logDir, "vda");
        if (!logVdaDir.exists()) {
            logVdaDir.mkdirs();
        }
        
        // Runs before the new appender opens its file. Today's file gives a difference of zero
        // days, so it is never removed here.
        CleanLogDir(logVdaDir);

        // setup FileAppender
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();

        FileAppender<ILoggingEvent> fileAppender = new FileAppender<ILoggingEvent>();
        fileAppender.setAppend(true);
        fileAppender.setContext(context);


        Date date = Calendar.getInstance().getTime(); 
	    // One file per day, of the form log-yyyy-MM-dd.txt. With append on, a later process start
	    // on the same day adds to the existing file.
	    String filename = "log-" + dateFormat.format(date) + ".txt";
            
	    fileAppender.setFile(new File(logVdaDir, filename).getAbsolutePath());

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern(LOG_PATTERN_OEGV);
        encoder.setPattern(logPattern);
        encoder.setContext(context);
        // The encoder gets its context and is started before the appender starts, because appender
        // start opens the file and begins using the encoder.
        encoder.start();
        fileAppender.setEncoder(encoder);
        fileAppender.start();

        // Level ALL and the appender apply only to loggers under "at.lanrotia.mobsig.library", not
        // to the logback root logger.
        Logger root = (Logger) LoggerFactory.getLogger("at.lanrotia.mobsig.library");
        root.setLevel(Level.ALL);
        root.addAppender(fileAppender);

        // print any status messages (warnings, etc) encountered in logback config
        StatusPrinter.print(context);
    }
    
    // deletes log files which are LOG_ROTATION days old or older
    private static void CleanLogDir(File logDir) {
        File[] files = logDir.listFiles();
        // Truncates the current time to midnight in the default time zone, so that it compares
        // with parsed names, which also carry no time of day.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date today = c.getTime();
        
        for (int i = 0; i < files.length; i++) {

            String filename = files[i].getName();

            // Strips the prefix and suffixes, so log-yyyy-MM-dd.txt becomes yyyy-MM-dd. A name
            // that still does not parse throws ParseException, and that file is kept.
            filename = filename.replace("log-", "");
            filename = filename.replace(".txt", "");
            filename = filename.replace(".log", "");
            
            Date date = null;

            try {
                date = dateFormat.parse(filename);
                long diff = today.getTime() - date.getTime();

                // Milliseconds between the two midnights become whole days, truncated. For
                // example, 7 × 86,400,000 ms gives 7, which reaches LOG_ROTATION, so the file is
                // deleted.
                long diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                if (diffDays >= LOG_ROTATION) {
                    files[i].delete();
                }
            } catch (ParseException e) {
                //ignore
            }
        }
   }
}
