package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.ValtaLor;

import io.reactivex.Single;

/**
 * The stored lock schedule; ValtaLorDaoImpl implements it over lock_schedule.
 */
public interface ValtaLorDao {

    void insert(ValtaLor locks);

    void deleteAll();

    ValtaLor getSchedule();

    Single<ValtaLor> getScheduleSingle();
}
