/*
 * Stores and reads a single SyncSettings record in the settings table of a Room database, as the
 * implementation of SyncSettingsStore. insert() binds twenty object fields to the numbered
 * parameters of an INSERT OR REPLACE, and clear() deletes every row; each runs in its own
 * transaction on the shared database. Three readers run the same SELECT ... LIMIT 1 and map the
 * first row back field by field, and they differ only in how they deliver it: loadSettings returns
 * a Maybe, getCurrentSettings returns directly, and getSettings returns a Single. Booleans are
 * stored as 1 or 0, and the two list fields pass through Converters as single strings.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.Converters;
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings;

import io.reactivex.Maybe;
import io.reactivex.Single;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Built once for a database. The constructor prepares the insert adapter and the delete statement,
 * and every later call reuses them instead of compiling new SQL.
 */
public final class SyncSettingsDaoImpl implements SyncSettingsStore {
    /**
     * Database that every statement here runs against. It also supplies the transaction calls that
     * wrap insert() and clear().
     */
    private final RoomDatabase __db;

    /**
     * Holds the INSERT text and the bind logic for one SyncSettings. Room compiles the statement
     * once and reuses it across insert() calls, so the column list and the bind positions must
     * stay in step.
     */
    private final EntityInsertionAdapter<SyncSettings> __insertionAdapterOfSyncSettings;

    /**
     * Reusable DELETE statement. clear() must acquire it and release it in pairs so that it goes
     * back to the pool.
     */
    private final SharedSQLiteStatement __preparedStmtOfClear;

    public SyncSettingsDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // The anonymous subclass supplies two things: the SQL in createQuery and the mapping from
        // fields to parameters in bind.
        this.__insertionAdapterOfSyncSettings = new EntityInsertionAdapter<SyncSettings>(__db) {
            @Override
            public String createQuery() {
                // Placeholder positions 1 to 20 follow the column list in order and must match the
                // bind indexes below. nullif(?, 0) turns an id of 0 into NULL, so an object that
                // was never saved does not write key 0. A non-zero id such as 5 is written as 5,
                // and OR REPLACE lets it overwrite a row whose key conflicts with it.
                return "INSERT OR REPLACE INTO `settings` (`id`,`device_state`,`hide_agent`,`allow_outgoing_calls`,`allow_messaging_app`,`allow_factory_reset`,`allow_usb_debugging`,`allow_safe_mode`,`ping_duration`,`homepage_url`,`frp_ids`,`add_account`,`frp_id`,`mapped_imsi_numbers`,`lock_on_sim_swap`,`device_state_reason`,`persist_do_state`,`disable_unknown_sources`,`lock_screen_message`,`block_message`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Called once for each inserted object. Every position from 1 to 20 receives a value
            // here, either a number, a string or an explicit NULL.
            @Override
            public void bind(SupportSQLiteStatement stmt, SyncSettings value) {
                // Position 1 feeds the nullif in the SQL, so a getId() of 0 reaches the table as
                // NULL rather than 0.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.mDeviceState);
                final int _tmp;
                // Booleans are stored as 1 for true and 0 for false. The readers map any non-zero
                // value back to true, so a stored 2 also reads as true.
                _tmp = value.mHideAgent ? 1 : 0;
                stmt.bindLong(3, _tmp);
                final int _tmp_1;
                _tmp_1 = value.mAllowOutgoingCalls ? 1 : 0;
                stmt.bindLong(4, _tmp_1);
                final int _tmp_2;
                _tmp_2 = value.mAllowMessagingApp ? 1 : 0;
                stmt.bindLong(5, _tmp_2);
                final int _tmp_3;
                _tmp_3 = value.mAllowFactoryReset ? 1 : 0;
                stmt.bindLong(6, _tmp_3);
                final int _tmp_4;
                _tmp_4 = value.mAllowUSBDebugging ? 1 : 0;
                stmt.bindLong(7, _tmp_4);
                final int _tmp_5;
                // mDisableSafeMode goes into the allow_safe_mode column at position 8. All three
                // readers read that same column back into mDisableSafeMode, so the two sides
                // agree.
                _tmp_5 = value.mDisableSafeMode ? 1 : 0;
                stmt.bindLong(8, _tmp_5);
                // The ping duration is a long and is bound without conversion. The readers read it
                // back with getLong, so it keeps its full 64-bit range.
                stmt.bindLong(9, value.mPingDuration);
                // Each nullable string is bound with bindNull when it is null, because the
                // platform's bindString rejects a null argument.
                if (value.mHomepageURL == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.mHomepageURL);
                }
                // Converters flattens the list into one string. If the converter returns null, the
                // column is stored as NULL instead.
                final String _tmp_6 = Converters.INSTANCE.listToString(value.mFrpIds);
                if (_tmp_6 == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, _tmp_6);
                }
                if (value.mAddAccount == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.mAddAccount);
                }
                if (value.mFrpId == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.mFrpId);
                }
                // The mapped IMSI list is flattened the same way and goes into position 14.
                final String _tmp_7 = Converters.INSTANCE.listToString(value.mMappedIMSIs);
                if (_tmp_7 == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, _tmp_7);
                }
                final int _tmp_8;
                _tmp_8 = value.mLockOnSimSwap ? 1 : 0;
                stmt.bindLong(15, _tmp_8);
                if (value.mReason == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.mReason);
                }
                final int _tmp_9;
                // mAllowAdvancedFRP is stored in the persist_do_state column at position 17, and
                // the readers read it back from that column.
                _tmp_9 = value.mAllowAdvancedFRP ? 1 : 0;
                stmt.bindLong(17, _tmp_9);
                final int _tmp_10;
                _tmp_10 = value.mDisableUnknownSources ? 1 : 0;
                stmt.bindLong(18, _tmp_10);
                if (value.mLockScreenMessage == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.mLockScreenMessage);
                }
                if (value.mBlockMessage == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindString(20, value.mBlockMessage);
                }
            }
        };
        // Shared DELETE with no parameters. Room hands out the cached compiled statement while no
        // other caller holds it.
        this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM settings";
                return _query;
            }
        };
    }

    @Override
    public void insert(SyncSettings settings) {
        // Room throws here if this blocking call is made from inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        // The row becomes permanent only once setTransactionSuccessful has run. If insert throws,
        // endTransaction in finally rolls it back and the exception reaches the caller.
        __db.beginTransaction();
        try {
            __insertionAdapterOfSyncSettings.insert(settings);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public Maybe<SyncSettings> loadSettings() {
        // Without ORDER BY, if more than one row exists, the row returned is not defined; callers
        // rely on insert() replacing a single row.
        final String _sql = "SELECT * FROM settings LIMIT 1";
        // The query takes no bind arguments. It is acquired once, when loadSettings is called, and
        // every subscription to the returned Maybe reuses it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Maybe.fromCallable completes without a value when the callable returns null, so an empty
        // table gives onComplete and no item. The query runs on the subscribing thread and runs
        // again on each subscription.
        return Maybe.fromCallable(new Callable<SyncSettings>() {
            @Override
            public SyncSettings call() throws Exception {
                // The false argument leaves the cursor in its normal form, and null means there is
                // no cancellation signal. The finally block closes the cursor even when mapping
                // throws.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Columns are looked up by name, so the order of SELECT * does not matter. If
                    // a column is missing, getColumnIndexOrThrow throws IllegalArgumentException
                    // before any row is read.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfDeviceState = CursorUtil.getColumnIndexOrThrow(_cursor, "device_state");
                    final int _cursorIndexOfHideAgent = CursorUtil.getColumnIndexOrThrow(_cursor, "hide_agent");
                    final int _cursorIndexOfAllowOutgoingCalls = CursorUtil.getColumnIndexOrThrow(_cursor, "allow_outgoing_calls");
                    final int _cursorIndexOfAllowMessagingApp = CursorUtil.getColumnIndexOrThrow(_cursor, "allow_messaging_app");
                    final int _cursorIndexOfAllowFactoryReset = CursorUtil.getColumnIndexOrThrow(_cursor, "allow_factory_reset");
                    final int _cursorIndexOfAllowUSBDebugging = CursorUtil.getColumnIndexOrThrow(_cursor, "allow_usb_debugging");
                    final int _cursorIndexOfDisableSafeMode = CursorUtil.getColumnIndexOrThrow(_cursor, "allow_safe_mode");
                    final int _cursorIndexOfPingDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "ping_duration");
                    final int _cursorIndexOfHomepageURL = CursorUtil.getColumnIndexOrThrow(_cursor, "homepage_url");
                    final int _cursorIndexOfFrpIds = CursorUtil.getColumnIndexOrThrow(_cursor, "frp_ids");
                    final int _cursorIndexOfAddAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "add_account");
                    final int _cursorIndexOfFrpId = CursorUtil.getColumnIndexOrThrow(_cursor, "frp_id");
                    final int _cursorIndexOfMappedIMSIs = CursorUtil.getColumnIndexOrThrow(_cursor, "mapped_imsi_numbers");
                    final int _cursorIndexOfLockOnSimSwap = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_on_sim_swap");
                    final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "device_state_reason");
                    final int _cursorIndexOfAllowAdvancedFRP = CursorUtil.getColumnIndexOrThrow(_cursor, "persist_do_state");
                    final int _cursorIndexOfDisableUnknownSources = CursorUtil.getColumnIndexOrThrow(_cursor, "disable_unknown_sources");
                    final int _cursorIndexOfLockScreenMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_screen_message");
                    final int _cursorIndexOfBlockMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "block_message");
                    final SyncSettings _result;
                    // Only the first row is mapped. LIMIT 1 already caps the result at one row,
                    // and an empty result takes the else branch.
                    if (_cursor.moveToFirst()) {
                        // The object is built with its no-argument constructor and then filled
                        // field by field, so any field not set below keeps the value that
                        // constructor gives it.
                        _result = new SyncSettings();
                        final long _tmpId;
                        // Set through setId, unlike the other fields, so the key read back is the
                        // one that insert() will use in its nullif check.
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _result.setId(_tmpId);
                        final int _tmpMDeviceState;
                        _tmpMDeviceState = _cursor.getInt(_cursorIndexOfDeviceState);
                        _result.mDeviceState = _tmpMDeviceState;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfHideAgent);
                        _result.mHideAgent = _tmp != 0;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfAllowOutgoingCalls);
                        _result.mAllowOutgoingCalls = _tmp_1 != 0;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfAllowMessagingApp);
                        _result.mAllowMessagingApp = _tmp_2 != 0;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfAllowFactoryReset);
                        _result.mAllowFactoryReset = _tmp_3 != 0;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfAllowUSBDebugging);
                        _result.mAllowUSBDebugging = _tmp_4 != 0;
                        final int _tmp_5;
                        _tmp_5 = _cursor.getInt(_cursorIndexOfDisableSafeMode);
                        _result.mDisableSafeMode = _tmp_5 != 0;
                        final long _tmpMPingDuration;
                        _tmpMPingDuration = _cursor.getLong(_cursorIndexOfPingDuration);
                        _result.mPingDuration = _tmpMPingDuration;
                        // The isNull check comes first so that SQL NULL becomes Java null
                        // explicitly rather than through what getString returns for NULL.
                        if (_cursor.isNull(_cursorIndexOfHomepageURL)) {
                            _result.mHomepageURL = null;
                        } else {
                            _result.mHomepageURL = _cursor.getString(_cursorIndexOfHomepageURL);
                        }
                        final String _tmp_6;
                        if (_cursor.isNull(_cursorIndexOfFrpIds)) {
                            _tmp_6 = null;
                        } else {
                            _tmp_6 = _cursor.getString(_cursorIndexOfFrpIds);
                        }
                        // Converters turns the stored string, or null, back into a list. This is
                        // the reverse of listToString in bind().
                        _result.mFrpIds = Converters.INSTANCE.stringToList(_tmp_6);
                        if (_cursor.isNull(_cursorIndexOfAddAccount)) {
                            _result.mAddAccount = null;
                        } else {
                            _result.mAddAccount = _cursor.getString(_cursorIndexOfAddAccount);
                        }
                        if (_cursor.isNull(_cursorIndexOfFrpId)) {
                            _result.mFrpId = null;
                        } else {
                            _result.mFrpId = _cursor.getString(_cursorIndexOfFrpId);
                        }
                        final String _tmp_8;
                        if (_cursor.isNull(_cursorIndexOfMappedIMSIs)) {
                            _tmp_8 = null;
                        } else {
                            _tmp_8 = _cursor.getString(_cursorIndexOfMappedIMSIs);
                        }
                        _result.mMappedIMSIs = Converters.INSTANCE.stringToList(_tmp_8);
                        final int _tmp_9;
                        _tmp_9 = _cursor.getInt(_cursorIndexOfLockOnSimSwap);
                        _result.mLockOnSimSwap = _tmp_9 != 0;
                        if (_cursor.isNull(_cursorIndexOfReason)) {
                            _result.mReason = null;
                        } else {
                            _result.mReason = _cursor.getString(_cursorIndexOfReason);
                        }
                        final int _tmp_10;
                        _tmp_10 = _cursor.getInt(_cursorIndexOfAllowAdvancedFRP);
                        _result.mAllowAdvancedFRP = _tmp_10 != 0;
                        final int _tmp_11;
                        _tmp_11 = _cursor.getInt(_cursorIndexOfDisableUnknownSources);
                        _result.mDisableUnknownSources = _tmp_11 != 0;
                        if (_cursor.isNull(_cursorIndexOfLockScreenMessage)) {
                            _result.mLockScreenMessage = null;
                        } else {
                            _result.mLockScreenMessage = _cursor.getString(_cursorIndexOfLockScreenMessage);
                        }
                        if (_cursor.isNull(_cursorIndexOfBlockMessage)) {
                            _result.mBlockMessage = null;
                        } else {
                            _result.mBlockMessage = _cursor.getString(_cursorIndexOfBlockMessage);
                        }
                    } else {
                        // An empty table leaves the result null, which Maybe.fromCallable then
                        // reports as completion without a value.
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The query goes back to Room's pool only when this callable is garbage-collected, not
            // after each call, because the Maybe can be subscribed again and needs the query each
            // time.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public SyncSettings getCurrentSettings() {
        // Same query as loadSettings, but it runs on the caller's thread and returns the object,
        // or null, directly.
        final String _sql = "SELECT * FROM settings LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Checked before the query runs, as in insert(), because this call blocks.
        __db.assertNotSuspendingTransaction();
        final SyncSettings _result;
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfDeviceState = CursorUtil.getColumnIndexOrThrow(_cursor, "device_state");
            final int _cursorIndexOfHideAgent = CursorUtil.getColumnIndexOrThrow(_cursor, "hide_agent");
            final int _cursorIndexOfAllowOutgoingCalls = CursorUtil.getColumnIndexOrThrow(_cursor, "allow_outgoing_calls");
            final int _cursorIndexOfAllowMessagingApp = CursorUtil.getColumnIndexOrThrow(_cursor, "allow_messaging_app");
            final int _cursorIndexOfAllowFactoryReset = CursorUtil.getColumnIndexOrThrow(_cursor, "allow_factory_reset");
            final int _cursorIndexOfAllowUSBDebugging = CursorUtil.getColumnIndexOrThrow(_cursor, "allow_usb_debugging");
            final int _cursorIndexOfDisableSafeMode = CursorUtil.getColumnIndexOrThrow(_cursor, "allow_safe_mode");
            final int _cursorIndexOfPingDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "ping_duration");
            final int _cursorIndexOfHomepageURL = CursorUtil.getColumnIndexOrThrow(_cursor, "homepage_url");
            final int _cursorIndexOfFrpIds = CursorUtil.getColumnIndexOrThrow(_cursor, "frp_ids");
            final int _cursorIndexOfAddAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "add_account");
            final int _cursorIndexOfFrpId = CursorUtil.getColumnIndexOrThrow(_cursor, "frp_id");
            final int _cursorIndexOfMappedIMSIs = CursorUtil.getColumnIndexOrThrow(_cursor, "mapped_imsi_numbers");
            final int _cursorIndexOfLockOnSimSwap = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_on_sim_swap");
            final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "device_state_reason");
            final int _cursorIndexOfAllowAdvancedFRP = CursorUtil.getColumnIndexOrThrow(_cursor, "persist_do_state");
            final int _cursorIndexOfDisableUnknownSources = CursorUtil.getColumnIndexOrThrow(_cursor, "disable_unknown_sources");
            final int _cursorIndexOfLockScreenMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_screen_message");
            final int _cursorIndexOfBlockMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "block_message");
            // This mapping repeats the two Rx readers field for field. Adding a column means
            // changing all three readers as well as the SQL and bind() in the constructor.
            if (_cursor.moveToFirst()) {
                _result = new SyncSettings();
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _result.setId(_tmpId);
                final int _tmpMDeviceState;
                _tmpMDeviceState = _cursor.getInt(_cursorIndexOfDeviceState);
                _result.mDeviceState = _tmpMDeviceState;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfHideAgent);
                _result.mHideAgent = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfAllowOutgoingCalls);
                _result.mAllowOutgoingCalls = _tmp_1 != 0;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfAllowMessagingApp);
                _result.mAllowMessagingApp = _tmp_2 != 0;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfAllowFactoryReset);
                _result.mAllowFactoryReset = _tmp_3 != 0;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfAllowUSBDebugging);
                _result.mAllowUSBDebugging = _tmp_4 != 0;
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfDisableSafeMode);
                _result.mDisableSafeMode = _tmp_5 != 0;
                final long _tmpMPingDuration;
                _tmpMPingDuration = _cursor.getLong(_cursorIndexOfPingDuration);
                _result.mPingDuration = _tmpMPingDuration;
                if (_cursor.isNull(_cursorIndexOfHomepageURL)) {
                    _result.mHomepageURL = null;
                } else {
                    _result.mHomepageURL = _cursor.getString(_cursorIndexOfHomepageURL);
                }
                final String _tmp_6;
                if (_cursor.isNull(_cursorIndexOfFrpIds)) {
                    _tmp_6 = null;
                } else {
                    _tmp_6 = _cursor.getString(_cursorIndexOfFrpIds);
                }
                _result.mFrpIds = Converters.INSTANCE.stringToList(_tmp_6);
                if (_cursor.isNull(_cursorIndexOfAddAccount)) {
                    _result.mAddAccount = null;
                } else {
                    _result.mAddAccount = _cursor.getString(_cursorIndexOfAddAccount);
                }
                if (_cursor.isNull(_cursorIndexOfFrpId)) {
                    _result.mFrpId = null;
                } else {
                    _result.mFrpId = _cursor.getString(_cursorIndexOfFrpId);
                }
                final String _tmp_8;
                if (_cursor.isNull(_cursorIndexOfMappedIMSIs)) {
                    _tmp_8 = null;
                } else {
                    _tmp_8 = _cursor.getString(_cursorIndexOfMappedIMSIs);
                }
                _result.mMappedIMSIs = Converters.INSTANCE.stringToList(_tmp_8);
                final int _tmp_9;
                _tmp_9 = _cursor.getInt(_cursorIndexOfLockOnSimSwap);
                _result.mLockOnSimSwap = _tmp_9 != 0;
                if (_cursor.isNull(_cursorIndexOfReason)) {
                    _result.mReason = null;
                } else {
                    _result.mReason = _cursor.getString(_cursorIndexOfReason);
                }
                final int _tmp_10;
                _tmp_10 = _cursor.getInt(_cursorIndexOfAllowAdvancedFRP);
                _result.mAllowAdvancedFRP = _tmp_10 != 0;
                final int _tmp_11;
                _tmp_11 = _cursor.getInt(_cursorIndexOfDisableUnknownSources);
                _result.mDisableUnknownSources = _tmp_11 != 0;
                if (_cursor.isNull(_cursorIndexOfLockScreenMessage)) {
                    _result.mLockScreenMessage = null;
                } else {
                    _result.mLockScreenMessage = _cursor.getString(_cursorIndexOfLockScreenMessage);
                }
                if (_cursor.isNull(_cursorIndexOfBlockMessage)) {
                    _result.mBlockMessage = null;
                } else {
                    _result.mBlockMessage = _cursor.getString(_cursorIndexOfBlockMessage);
                }
            } else {
                // Empty table: this method returns null, while loadSettings completes empty and
                // getSettings errors.
                _result = null;
            }
        } finally {
            // Both the cursor and the pooled query are freed here because nothing uses them after
            // this call returns, unlike the Rx readers, which keep the query.
            _cursor.close();
            _statement.release();
        }
        return _result;
    }

    @Override
    public Single<SyncSettings> getSettings() {
        // Same query text as the other two readers, acquired once for each getSettings call.
        final String _sql = "SELECT * FROM settings LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // RxRoom.createSingle wraps the callable, so any exception thrown inside it reaches the
        // subscriber as onError.
        return RxRoom.createSingle(new Callable<SyncSettings>() {
            @Override
            public SyncSettings call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfDeviceState = CursorUtil.getColumnIndexOrThrow(_cursor, "device_state");
                    final int _cursorIndexOfHideAgent = CursorUtil.getColumnIndexOrThrow(_cursor, "hide_agent");
                    final int _cursorIndexOfAllowOutgoingCalls = CursorUtil.getColumnIndexOrThrow(_cursor, "allow_outgoing_calls");
                    final int _cursorIndexOfAllowMessagingApp = CursorUtil.getColumnIndexOrThrow(_cursor, "allow_messaging_app");
                    final int _cursorIndexOfAllowFactoryReset = CursorUtil.getColumnIndexOrThrow(_cursor, "allow_factory_reset");
                    final int _cursorIndexOfAllowUSBDebugging = CursorUtil.getColumnIndexOrThrow(_cursor, "allow_usb_debugging");
                    final int _cursorIndexOfDisableSafeMode = CursorUtil.getColumnIndexOrThrow(_cursor, "allow_safe_mode");
                    final int _cursorIndexOfPingDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "ping_duration");
                    final int _cursorIndexOfHomepageURL = CursorUtil.getColumnIndexOrThrow(_cursor, "homepage_url");
                    final int _cursorIndexOfFrpIds = CursorUtil.getColumnIndexOrThrow(_cursor, "frp_ids");
                    final int _cursorIndexOfAddAccount = CursorUtil.getColumnIndexOrThrow(_cursor, "add_account");
                    final int _cursorIndexOfFrpId = CursorUtil.getColumnIndexOrThrow(_cursor, "frp_id");
                    final int _cursorIndexOfMappedIMSIs = CursorUtil.getColumnIndexOrThrow(_cursor, "mapped_imsi_numbers");
                    final int _cursorIndexOfLockOnSimSwap = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_on_sim_swap");
                    final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "device_state_reason");
                    final int _cursorIndexOfAllowAdvancedFRP = CursorUtil.getColumnIndexOrThrow(_cursor, "persist_do_state");
                    final int _cursorIndexOfDisableUnknownSources = CursorUtil.getColumnIndexOrThrow(_cursor, "disable_unknown_sources");
                    final int _cursorIndexOfLockScreenMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_screen_message");
                    final int _cursorIndexOfBlockMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "block_message");
                    final SyncSettings _result;
                    // The same first-row mapping as the other readers. Here a missing row is not
                    // returned as null but checked just below.
                    if (_cursor.moveToFirst()) {
                        _result = new SyncSettings();
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        _result.setId(_tmpId);
                        final int _tmpMDeviceState;
                        _tmpMDeviceState = _cursor.getInt(_cursorIndexOfDeviceState);
                        _result.mDeviceState = _tmpMDeviceState;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfHideAgent);
                        _result.mHideAgent = _tmp != 0;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfAllowOutgoingCalls);
                        _result.mAllowOutgoingCalls = _tmp_1 != 0;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfAllowMessagingApp);
                        _result.mAllowMessagingApp = _tmp_2 != 0;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfAllowFactoryReset);
                        _result.mAllowFactoryReset = _tmp_3 != 0;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfAllowUSBDebugging);
                        _result.mAllowUSBDebugging = _tmp_4 != 0;
                        final int _tmp_5;
                        _tmp_5 = _cursor.getInt(_cursorIndexOfDisableSafeMode);
                        _result.mDisableSafeMode = _tmp_5 != 0;
                        final long _tmpMPingDuration;
                        _tmpMPingDuration = _cursor.getLong(_cursorIndexOfPingDuration);
                        _result.mPingDuration = _tmpMPingDuration;
                        if (_cursor.isNull(_cursorIndexOfHomepageURL)) {
                            _result.mHomepageURL = null;
                        } else {
                            _result.mHomepageURL = _cursor.getString(_cursorIndexOfHomepageURL);
                        }
                        final String _tmp_6;
                        if (_cursor.isNull(_cursorIndexOfFrpIds)) {
                            _tmp_6 = null;
                        } else {
                            _tmp_6 = _cursor.getString(_cursorIndexOfFrpIds);
                        }
                        _result.mFrpIds = Converters.INSTANCE.stringToList(_tmp_6);
                        if (_cursor.isNull(_cursorIndexOfAddAccount)) {
                            _result.mAddAccount = null;
                        } else {
                            _result.mAddAccount = _cursor.getString(_cursorIndexOfAddAccount);
                        }
                        if (_cursor.isNull(_cursorIndexOfFrpId)) {
                            _result.mFrpId = null;
                        } else {
                            _result.mFrpId = _cursor.getString(_cursorIndexOfFrpId);
                        }
                        final String _tmp_8;
                        if (_cursor.isNull(_cursorIndexOfMappedIMSIs)) {
                            _tmp_8 = null;
                        } else {
                            _tmp_8 = _cursor.getString(_cursorIndexOfMappedIMSIs);
                        }
                        _result.mMappedIMSIs = Converters.INSTANCE.stringToList(_tmp_8);
                        final int _tmp_9;
                        _tmp_9 = _cursor.getInt(_cursorIndexOfLockOnSimSwap);
                        _result.mLockOnSimSwap = _tmp_9 != 0;
                        if (_cursor.isNull(_cursorIndexOfReason)) {
                            _result.mReason = null;
                        } else {
                            _result.mReason = _cursor.getString(_cursorIndexOfReason);
                        }
                        final int _tmp_10;
                        _tmp_10 = _cursor.getInt(_cursorIndexOfAllowAdvancedFRP);
                        _result.mAllowAdvancedFRP = _tmp_10 != 0;
                        final int _tmp_11;
                        _tmp_11 = _cursor.getInt(_cursorIndexOfDisableUnknownSources);
                        _result.mDisableUnknownSources = _tmp_11 != 0;
                        if (_cursor.isNull(_cursorIndexOfLockScreenMessage)) {
                            _result.mLockScreenMessage = null;
                        } else {
                            _result.mLockScreenMessage = _cursor.getString(_cursorIndexOfLockScreenMessage);
                        }
                        if (_cursor.isNull(_cursorIndexOfBlockMessage)) {
                            _result.mBlockMessage = null;
                        } else {
                            _result.mBlockMessage = _cursor.getString(_cursorIndexOfBlockMessage);
                        }
                    } else {
                        _result = null;
                    }
                    // A Single cannot carry null, so an empty table becomes an
                    // EmptyResultSetException whose message ends with the SQL, for example "Query
                    // returned empty result set: SELECT * FROM settings LIMIT 1".
                    if(_result == null) {
                        throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // As in loadSettings, releasing the query waits for the callable to be
            // garbage-collected so that repeated subscriptions can still use it.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Removes all settings rows; afterwards getCurrentSettings returns null, loadSettings
     * completes empty and getSettings errors.
     */
    @Override
    public void clear() {
        // Same check as insert(): this is a blocking call.
        __db.assertNotSuspendingTransaction();
        // The statement is taken before the transaction starts and given back in finally, after
        // endTransaction, so it returns to the pool whether the delete succeeds or fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        __db.beginTransaction();
        try {
            // The count of deleted rows is ignored, so clearing an already empty table is not an
            // error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfClear.release(_stmt);
        }
    }

    /**
     * Returns an empty list. The Converters calls in this class go through Converters.INSTANCE
     * directly.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
