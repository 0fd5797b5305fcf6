/*
 * Callback that receives a Throwable when an operation fails.
 */
package at.prilara.common;

public interface Error {
    void error(Throwable throwable);
}
