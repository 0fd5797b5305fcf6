package at.prilara.common.log;

import ch.qos.logback.classic.Level;

/**
 * Settings that ContextLoggingInitializer reads: log subdirectory, layout patterns, rolling
 * limits, threshold levels for each appender, and root logger name.
 */
public interface LogbackConfig {
    String getDirectory();

    String getLogPatternLogcat();

    String getLogPatternFile();

    String getRollingMaxSize();

    String getRollingFilenamePattern();

    int getRollingFileCount();

    Level getLevelFile();

    Level getLevelLogcat();

    String getRootLoggerName();
}
