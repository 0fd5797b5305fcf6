/*
 * Sets up logback on Android. It registers the "%appid" conversion word, then attaches a logcat
 * appender and a size-capped rolling file appender to the logger whose name comes from the config.
 * The constructor runs the setup and updateLogback runs it again. A property on the LoggerContext,
 * keyed by the root logger name, lets the appenders be added only once per name, while the app id
 * and the pattern rule are refreshed on every call. Any exception is written to android Log and
 * swallowed, so the app keeps running with logging as it was.
 */
package at.prilara.common.log;

import android.content.Context;
import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.CoreConstants;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class ContextLoggingInitializer implements LoggingInitializer {

    /**
     * Prefix of the LoggerContext property that marks a root logger as set up; for example, root
     * logger "app" gives the property "INIT_FOR_app".
     */
    private static final String PROPERTY_EID_INITIALIZED = "INIT_FOR_";

    private final Context context;

    private final LogbackConfig config;

    public ContextLoggingInitializer(Context context, LogbackConfig config) {
        this.context = context;
        this.config = config;
        initIfNeeded();
    }

    private void initIfNeeded() {
        try {
            // This runs before the already-initialized check, so every call picks up the id
            // currently stored, even when the appenders already exist.
            AppInstanceIdConverter.readFromSharedPrefs(context);

            Logger rootLogger = (Logger) LoggerFactory.getLogger(config.getRootLoggerName());
            LoggerContext lc = rootLogger.getLoggerContext();
            // Logback's pattern rule registry maps conversion words to converter class names. It
            // is created if absent and filled before any encoder starts, because the encoders
            // parse their patterns when they start, and only then can "%appid" resolve to
            // AppInstanceIdConverter.
            Map<String, String> ruleRegistry = (Map<String, String>) lc.getObject(CoreConstants.PATTERN_RULE_REGISTRY);
            if (ruleRegistry == null) {
                ruleRegistry = new HashMap<>();
                lc.putObject(CoreConstants.PATTERN_RULE_REGISTRY, ruleRegistry);
            }
            ruleRegistry.put(AppInstanceIdConverter.TAG_NAME, AppInstanceIdConverter.class.getName());

            // The check also sets the marker. If a later step throws after this point, the marker
            // stays set and later calls skip the appender setup.
            if (isAlreadyInitialized(lc, config)) {
                return;
            }

            LogcatAppender logcatAppender = setupLogcatAppender(lc, config);
            RollingFileAppender<ILoggingEvent> fileAppender = setupRollingFileAppender(lc, config);

            // The logger passes every level, so the ThresholdFilter on each appender alone decides
            // what reaches logcat and what reaches the file.
            rootLogger.setLevel(Level.ALL);
            rootLogger.addAppender(logcatAppender);
            rootLogger.addAppender(fileAppender);
        } catch (Exception e) {
            // Only a fixed message is logged; the caught exception and its stack trace are not
            // passed to Log.
            Log.e(ContextLoggingInitializer.class.getName(),
                    "Failed to initialize logging system.");
        }
    }

    /**
     * Check and mark in one step: the first call for a given context and root logger name stores
     * the property and returns false, and every later call returns true.
     */
    private boolean isAlreadyInitialized(LoggerContext lc, LogbackConfig config) {
        String rootLoggerName = PROPERTY_EID_INITIALIZED + config.getRootLoggerName();

        if (null != lc.getProperty(rootLoggerName)) {
            // LoggerContext has a property confirming the initialization.
            return true;
        }

        // LoggerContext doesn't have a property confirming the initialization. Let's create one.
        lc.putProperty(rootLoggerName, config.getRootLoggerName());
        return false;
    }

    @Override
    public void updateLogback() {
        // The constructor already ran the setup once, so a repeat call here only refreshes the app
        // id and the pattern rule.
        initIfNeeded();
    }

    /**
     * The encoder, filter and rolling policy each get the logger context and are started before
     * the appender itself starts, which is the order logback needs for the components to be
     * usable.
     */
    private RollingFileAppender<ILoggingEvent> setupRollingFileAppender(LoggerContext context, LogbackConfig config) {
        PatternLayoutEncoder encoder2 = new PatternLayoutEncoder();
        encoder2.setContext(context);
        encoder2.setPattern(config.getLogPatternFile());
        encoder2.start();

        RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
        rollingFileAppender.setContext(context);
        rollingFileAppender.setEncoder(encoder2);

        ThresholdFilter fileThresholdFilter = new ThresholdFilter();
        fileThresholdFilter.setContext(context);
        fileThresholdFilter.setLevel(config.getLevelFile().toString());
        rollingFileAppender.addFilter(fileThresholdFilter);
        fileThresholdFilter.start();

        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
        rollingPolicy.setContext(context);
        // FileSize parses the configured string with 1024-based units, so "10MB" caps all archived
        // logs together at 10485760 bytes, and the oldest archives are removed first.
        rollingPolicy.setTotalSizeCap(FileSize.valueOf(config.getRollingMaxSize()));

        // The config directory is joined to the files directory by plain string concatenation, so
        // it needs its own leading separator; for example, "/logs/sub" gives
        // "<filesDir>/logs/sub".
        File logRootDir = new File(this.context.getFilesDir() + config.getDirectory());
        logRootDir.mkdirs(); // dir must exist
        // The date token in the pattern sets the rollover period; "log-%d{yyyy-MM-dd}.txt" rolls
        // once per day.
        String fnp = logRootDir.getAbsolutePath() + File.separator + config.getRollingFilenamePattern();
        rollingPolicy.setFileNamePattern(fnp);
        // maxHistory counts rollover periods, so with a daily pattern and a count of 6, six days
        // of files are kept.
        rollingPolicy.setMaxHistory(config.getRollingFileCount());

        // Older archives are also removed when the policy starts, not only at rollover.
        rollingPolicy.setCleanHistoryOnStart(true);

        rollingFileAppender.setRollingPolicy(rollingPolicy);
        // The policy and the appender point at each other before either starts, and the policy
        // starts before the appender.
        rollingPolicy.setParent(rollingFileAppender);
        rollingPolicy.start();

        rollingFileAppender.start();
        return rollingFileAppender;
    }

    /**
     * Same steps as the file appender, but with the logcat pattern and threshold and no rolling.
     */
    private LogcatAppender setupLogcatAppender(LoggerContext context, LogbackConfig config) {
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern(config.getLogPatternLogcat());
        encoder.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(context);
        logcatAppender.setEncoder(encoder);

        ThresholdFilter eidLogcatThreshold = new ThresholdFilter();
        eidLogcatThreshold.setLevel(config.getLevelLogcat().toString());
        eidLogcatThreshold.setContext(context);
        logcatAppender.addFilter(eidLogcatThreshold);
        eidLogcatThreshold.start();

        logcatAppender.start();
        return logcatAppender;
    }
}
