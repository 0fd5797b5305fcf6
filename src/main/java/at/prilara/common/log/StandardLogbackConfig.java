/*
 * Same fixed rolling and directory settings as MdsLogbackConfig, but every line also carries the
 * app instance id and an MDC transaction id. Logcat accepts every level and the file accepts DEBUG
 * and above, so TRACE events reach only logcat. Only the component name, the log subdirectory and
 * the root logger name come from the caller.
 */
package at.prilara.common.log;

import ch.qos.logback.classic.Level;

import java.io.File;

/**
 * Barebone logging configuration. Includes application id, logging component name
 * and transaction id.
 */
public class StandardLogbackConfig implements LogbackConfig {
    private final String rootLoggerName;

    private final Level levelLogcat;

    private final Level levelFile;

    private final int rollingFileCount;

    private final String rollingFilenamePattern;

    private final String rollingMaxSize;

    private final String logPatternFile;

    private final String logPatternLogcat;

    private final String directory;

    public StandardLogbackConfig(String loggerComponentName, String logSubdirectory, String rootLoggerName) {
        this.rootLoggerName = rootLoggerName;

        this.levelLogcat = Level.ALL; // TODO: Should this be adjustable for staging/prod?
        this.levelFile = Level.DEBUG;  // TODO: Should this be adjustable for staging/prod?
        this.rollingFileCount = 6;
        this.rollingFilenamePattern = "log-%d{yyyy-MM-dd}.txt";
        this.rollingMaxSize = "10MB";

        // "%appid" works only after ContextLoggingInitializer registers the converter.
        // "%X{txid:-0}" prints the MDC value under txid, or 0 when that key is unset.
        this.logPatternFile =
                "%d{yyyy-MM-dd'T'HH:mm:ss.SSS} [%appid] [" + loggerComponentName + "] [%X{txid:-0}] [%thread] %-5level %logger{36} - %msg%n";
        this.logPatternLogcat =
                "[%appid] [" + loggerComponentName + "] [%X{txid:-0}] [%thread] %msg%n";

        // Joined directly to the app's files directory by the initializer, so the leading
        // separator is needed; the subdirectory "app" gives "/logs/app".
        this.directory = File.separator + "logs" + File.separator + logSubdirectory;
    }

    @Override
    public String getDirectory() {
        return directory;
    }

    public String getLogPatternLogcat() {
        return logPatternLogcat;
    }

    public String getLogPatternFile() {
        return logPatternFile;
    }

    public String getRollingMaxSize() {
        return rollingMaxSize;
    }

    public String getRollingFilenamePattern() {
        return rollingFilenamePattern;
    }

    public int getRollingFileCount() {
        return rollingFileCount;
    }

    public Level getLevelFile() {
        return levelFile;
    }

    public Level getLevelLogcat() {
        return levelLogcat;
    }

    @Override
    public String getRootLoggerName() {
        return rootLoggerName;
    }
}
