/*
 * Fixed LogbackConfig values in which only the component name, the log subdirectory and the root
 * logger name vary. Both logcat and the file use a DEBUG threshold. Files roll daily as
 * log-<date>.txt, six are kept, and their total size is capped at 10MB. Unlike
 * StandardLogbackConfig, neither pattern includes the "%appid" word or a transaction id from the
 * MDC.
 */
package at.prilara.common.log;

import ch.qos.logback.classic.Level;

import java.io.File;

/**
 * Barebone logging configuration geared towards MDS.
 */
public class MdsLogbackConfig implements LogbackConfig {
    private final String rootLoggerName;

    private final Level levelLogcat;

    private final Level levelFile;

    private final int rollingFileCount;

    private final String rollingFilenamePattern;

    private final String rollingMaxSize;

    private final String logPatternFile;

    private final String logPatternLogcat;

    private final String directory;

    public MdsLogbackConfig(String loggerComponentName, String logSubdirectory, String rootLoggerName) {
        this.rootLoggerName = rootLoggerName;

        this.levelLogcat = Level.DEBUG; // TODO: Should this be adjustable for staging/prod?
        this.levelFile = Level.DEBUG;  // TODO: Should this be adjustable for staging/prod?
        this.rollingFileCount = 6;
        this.rollingFilenamePattern = "log-%d{yyyy-MM-dd}.txt";
        // Parsed later by logback's FileSize as the total cap across all archived files, not as a
        // size per file.
        this.rollingMaxSize = "10MB";

        // The component name is inserted into the pattern as it is, so logback reads any pattern
        // syntax it contains; the component "mds" gives lines tagged "[mds]".
        this.logPatternFile =
                "%d{yyyy-MM-dd'T'HH:mm:ss.SSS} [" + loggerComponentName + "] [%thread] %-5level %logger{36} - %msg%n";
        this.logPatternLogcat =
                "[" + loggerComponentName + "] [%thread] %msg%n";

        // The leading separator is needed because the initializer appends this string directly to
        // the files directory path; the subdirectory "mds" gives "/logs/mds".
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
