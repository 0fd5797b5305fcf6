package at.prilara.common.log;

/**
 * Hook that applies the logback setup again; ContextLoggingInitializer implements it.
 */
public interface LoggingInitializer {
    void updateLogback();
}
