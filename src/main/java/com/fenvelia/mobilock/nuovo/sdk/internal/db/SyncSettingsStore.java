/*
 * Describes storage for SyncSettings with synchronous insert, read and clear calls, plus RxJava
 * reads as a Maybe and as a Single.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings;

import io.reactivex.Maybe;
import io.reactivex.Single;

public interface SyncSettingsStore {
    void insert(SyncSettings settings);

    SyncSettings getCurrentSettings();

    Maybe<SyncSettings> loadSettings();

    Single<SyncSettings> getSettings();

    void clear();
}
