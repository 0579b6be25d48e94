/*
 * Declares data access for UsedCodes records: listing all, finding one by its code, inserting one,
 * and deleting all.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.UsedCodes;

import java.util.List;

public interface UsedCodesDao {
    List<UsedCodes> getAll();

    UsedCodes findByCode(String code);

    void insert(UsedCodes code);

    void deleteAll();
}
