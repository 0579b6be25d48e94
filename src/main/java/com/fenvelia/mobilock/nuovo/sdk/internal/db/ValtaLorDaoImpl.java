/*
 * Stores and reads lock schedule rows in the lock_schedule table through Room. Writes go through
 * one INSERT OR REPLACE adapter and one shared DELETE statement, and each runs in its own
 * transaction that commits only if the statement succeeds. Both readers run the same one-row query
 * and map columns to ValtaLor fields by name. They turn the 0/1 integers back into booleans and
 * the lock_dates text back into a list through Converters. getSchedule runs at once on the calling
 * thread and returns null for an empty table, while getScheduleSingle defers the query to each
 * subscription and signals an error instead.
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
import com.fenvelia.mobilock.nuovo.sdk.internal.models.ValtaLor;

import io.reactivex.Single;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class ValtaLorDaoImpl implements ValtaLorDao {
    /**
     * The database that every statement and transaction here runs against; it is set once in the
     * constructor.
     */
    private final RoomDatabase __db;

    /**
     * Built once in the constructor and reused by every insert call.
     */
    private final EntityInsertionAdapter<ValtaLor> __insertionAdapterOfValtaLor;

    /**
     * Pooled DELETE statement; each use must acquire it first and release it afterwards so that
     * later calls can take it again.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    /**
     * Only builds the insert and delete statement holders; no SQL is run until insert or deleteAll
     * is called.
     */
    public ValtaLorDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfValtaLor = new EntityInsertionAdapter<ValtaLor>(__db) {
            @Override
            public String createQuery() {
                // The thirteen placeholders map in order to the column list, and bind must fill
                // them at the same positions. nullif(?, 0) sends NULL rather than 0 for the id
                // when mId is 0. OR REPLACE makes a row whose id is already stored overwrite the
                // old row instead of failing.
                return "INSERT OR REPLACE INTO `lock_schedule` (`id`,`name`,`start_schedule`,`end_schedule`,`lock_date`,`lock_time`,`unlock_after`,`lock_even_online`,`lock_only_offline`,`lock_on_last_day_of_month`,`first_lock_date_in_millis`,`next_lock_date_in_millis`,`lock_dates`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Positions follow the column order in createQuery, so moving one without the other
            // would write values into the wrong columns.
            @Override
            public void bind(SupportSQLiteStatement stmt, ValtaLor value) {
                stmt.bindLong(1, value.mId);
                // Null text goes through bindNull, because the framework bindString does not
                // accept a null value.
                if (value.mName == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.mName);
                }
                stmt.bindLong(3, value.mStartSchedule);
                stmt.bindLong(4, value.mEndSchedule);
                stmt.bindLong(5, value.mLockDate);
                if (value.mLockTime == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.mLockTime);
                }
                stmt.bindLong(7, value.mUnlockAfter);
                final int _tmp;
                // Booleans are stored as 1 or 0; both readers treat any nonzero value as true.
                _tmp = value.mLockEvenOnline ? 1 : 0;
                stmt.bindLong(8, _tmp);
                final int _tmp_1;
                _tmp_1 = value.mLockOnlyOffline ? 1 : 0;
                stmt.bindLong(9, _tmp_1);
                final int _tmp_2;
                _tmp_2 = value.mLockOnLastDayOfMonth ? 1 : 0;
                stmt.bindLong(10, _tmp_2);
                stmt.bindLong(11, value.mFirstLockDateInMillis);
                stmt.bindLong(12, value.mNextLockDateInMillis);
                // The lock date list is flattened to one string by Converters.listToString; if
                // that yields null, the column gets NULL.
                final String _tmp_3 = Converters.listToString(value.mLockDates);
                if (_tmp_3 == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, _tmp_3);
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Has no WHERE clause, so every schedule row is removed.
                final String _query = "DELETE FROM lock_schedule";
                return _query;
            }
        };
    }

    @Override
    public void insert(final ValtaLor locks) {
        // Room check that fails fast when this blocking call is made from inside a suspending
        // transaction.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        // setTransactionSuccessful is reached only if the insert returns normally; if the insert
        // throws, endTransaction in the finally rolls it back.
        try {
            __insertionAdapterOfValtaLor.insert(locks);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // Taken from the pool before the transaction starts and given back in the finally after
        // endTransaction, so it returns to the pool even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public ValtaLor getSchedule() {
        // Reads at most one row; the query gives no order, so if several rows exist the one
        // returned is not fixed by this code.
        final String _sql = "SELECT * FROM lock_schedule LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Indices are looked up by column name, so table column order doesn't matter, and a
            // missing column throws instead of reading the wrong field.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfStartSchedule = CursorUtil.getColumnIndexOrThrow(_cursor, "start_schedule");
            final int _cursorIndexOfEndSchedule = CursorUtil.getColumnIndexOrThrow(_cursor, "end_schedule");
            final int _cursorIndexOfLockDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_date");
            final int _cursorIndexOfLockTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_time");
            final int _cursorIndexOfUnlockAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "unlock_after");
            final int _cursorIndexOfLockEvenOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_even_online");
            final int _cursorIndexOfLockOnlyOffline = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_only_offline");
            final int _cursorIndexOfLockOnLastDayOfMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_on_last_day_of_month");
            final int _cursorIndexOfFirstLockDateInMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "first_lock_date_in_millis");
            final int _cursorIndexOfNextLockDateInMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "next_lock_date_in_millis");
            final int _cursorIndexOfLockDates = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_dates");
            final ValtaLor _result;
            // An empty table leaves moveToFirst false and the method returns null, so callers must
            // handle a missing schedule.
            if (_cursor.moveToFirst()) {
                _result = new ValtaLor();
                _result.mId = _cursor.getLong(_cursorIndexOfId);
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _result.mName = null;
                } else {
                    _result.mName = _cursor.getString(_cursorIndexOfName);
                }
                _result.mStartSchedule = _cursor.getLong(_cursorIndexOfStartSchedule);
                _result.mEndSchedule = _cursor.getLong(_cursorIndexOfEndSchedule);
                // lock_date and unlock_after are read as int, while the other numeric columns are
                // read as long.
                _result.mLockDate = _cursor.getInt(_cursorIndexOfLockDate);
                if (_cursor.isNull(_cursorIndexOfLockTime)) {
                    _result.mLockTime = null;
                } else {
                    _result.mLockTime = _cursor.getString(_cursorIndexOfLockTime);
                }
                _result.mUnlockAfter = _cursor.getInt(_cursorIndexOfUnlockAfter);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfLockEvenOnline);
                // Any nonzero integer maps to true, which matches the 1 that bind writes.
                _result.mLockEvenOnline = _tmp != 0;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfLockOnlyOffline);
                _result.mLockOnlyOffline = _tmp_1 != 0;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfLockOnLastDayOfMonth);
                _result.mLockOnLastDayOfMonth = _tmp_2 != 0;
                _result.mFirstLockDateInMillis = _cursor.getLong(_cursorIndexOfFirstLockDateInMillis);
                _result.mNextLockDateInMillis = _cursor.getLong(_cursorIndexOfNextLockDateInMillis);
                final String _tmp_3;
                if (_cursor.isNull(_cursorIndexOfLockDates)) {
                    _tmp_3 = null;
                } else {
                    _tmp_3 = _cursor.getString(_cursorIndexOfLockDates);
                }
                // stringToList is called even when the column is NULL, and null is passed straight
                // through to it.
                _result.mLockDates = Converters.stringToList(_tmp_3);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the pooled query both happen in finally, so neither
            // is left open when a column lookup throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Single<ValtaLor> getScheduleSingle() {
        // Same query as getSchedule, but the thread check and the read are deferred until the
        // Single is subscribed.
        final String _sql = "SELECT * FROM lock_schedule LIMIT 1";
        // Acquired once here and shared by every subscription, so it cannot be released after a
        // single run.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // RxRoom.createSingle runs the callable when the Single is subscribed, and again for each
        // new subscription.
        return RxRoom.createSingle(new Callable<ValtaLor>() {
            @Override
            public ValtaLor call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfStartSchedule = CursorUtil.getColumnIndexOrThrow(_cursor, "start_schedule");
                    final int _cursorIndexOfEndSchedule = CursorUtil.getColumnIndexOrThrow(_cursor, "end_schedule");
                    final int _cursorIndexOfLockDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_date");
                    final int _cursorIndexOfLockTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_time");
                    final int _cursorIndexOfUnlockAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "unlock_after");
                    final int _cursorIndexOfLockEvenOnline = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_even_online");
                    final int _cursorIndexOfLockOnlyOffline = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_only_offline");
                    final int _cursorIndexOfLockOnLastDayOfMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_on_last_day_of_month");
                    final int _cursorIndexOfFirstLockDateInMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "first_lock_date_in_millis");
                    final int _cursorIndexOfNextLockDateInMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "next_lock_date_in_millis");
                    final int _cursorIndexOfLockDates = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_dates");
                    final ValtaLor _result;
                    if (_cursor.moveToFirst()) {
                        _result = new ValtaLor();
                        _result.mId = _cursor.getLong(_cursorIndexOfId);
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _result.mName = null;
                        } else {
                            _result.mName = _cursor.getString(_cursorIndexOfName);
                        }
                        _result.mStartSchedule = _cursor.getLong(_cursorIndexOfStartSchedule);
                        _result.mEndSchedule = _cursor.getLong(_cursorIndexOfEndSchedule);
                        _result.mLockDate = _cursor.getInt(_cursorIndexOfLockDate);
                        if (_cursor.isNull(_cursorIndexOfLockTime)) {
                            _result.mLockTime = null;
                        } else {
                            _result.mLockTime = _cursor.getString(_cursorIndexOfLockTime);
                        }
                        _result.mUnlockAfter = _cursor.getInt(_cursorIndexOfUnlockAfter);
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfLockEvenOnline);
                        _result.mLockEvenOnline = _tmp != 0;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfLockOnlyOffline);
                        _result.mLockOnlyOffline = _tmp_1 != 0;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfLockOnLastDayOfMonth);
                        _result.mLockOnLastDayOfMonth = _tmp_2 != 0;
                        _result.mFirstLockDateInMillis = _cursor.getLong(_cursorIndexOfFirstLockDateInMillis);
                        _result.mNextLockDateInMillis = _cursor.getLong(_cursorIndexOfNextLockDateInMillis);
                        final String _tmp_3;
                        if (_cursor.isNull(_cursorIndexOfLockDates)) {
                            _tmp_3 = null;
                        } else {
                            _tmp_3 = _cursor.getString(_cursorIndexOfLockDates);
                        }
                        _result.mLockDates = Converters.stringToList(_tmp_3);
                    } else {
                        _result = null;
                    }
                    // An RxJava Single cannot emit null, so an empty table becomes an
                    // EmptyResultSetException error carrying the SQL instead of a value.
                    if (_result == null) {
                        throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed after each run; the shared query stays acquired
                    // for later subscriptions.
                    _cursor.close();
                }
            }

            // The pooled query is released only once the callable itself is collected.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Returns no converter classes, because this class uses Converters only through static calls.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
