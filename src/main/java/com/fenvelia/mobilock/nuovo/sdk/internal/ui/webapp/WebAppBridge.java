/*
 * Callbacks for reporting web-app state to its host: close, title, loading flag, progress and
 * error code.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.ui.webapp;

public interface WebAppBridge {
    void close();

    void setTitle(String title);

    void setLoading(boolean loading);

    void setProgress(int progress);

    void setErrorCode(int errorCode);
}
