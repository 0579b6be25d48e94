/*
 * Enumerates four log destination values: console, file, push and ANY.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.bamboo;

public enum LogDestination {
    CONSOLE,
    FILE,
    PUSH,
    ANY
}
