/*
 * Reports whether logging is enabled and which LogLevel serves as its formatter.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.bamboo;

public interface LogSettings {
    boolean isEnabled();

    LogLevel getFormatter();
}
