package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.AppConfig;

import io.reactivex.Maybe;

/**
 * Access to the stored app config (base URL and key). Both reads complete empty when nothing is
 * stored yet; insert and deleteAll block the caller.
 */
public interface AppConfigDao {

    Maybe<AppConfig> getConfig();

    Maybe<AppConfig> getAppConfig();

    void insert(AppConfig config);

    void deleteAll();
}
