/*
 * Room-style DAO implementation that maps SamplingLocation objects to and from the
 * sampling_locations table. The constructor prepares two reusable statements against one
 * RoomDatabase: an insert-or-replace adapter and a delete-by-status statement. insert and
 * deleteByStatus run their statement inside a transaction that ends in a finally block.
 * getLocationsByStatus builds a one-argument query per call and maps each cursor row back to a
 * SamplingLocation. Booleans are stored as 1 or 0, and nullable columns are read with explicit
 * null checks.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SamplingLocationDaoImpl implements SamplingLocationDao {
    /**
     * Database all statements and transactions run against; it is supplied by the caller and kept
     * for the DAO's lifetime.
     */
    private final RoomDatabase __db;

    /**
     * Prepared INSERT OR REPLACE statement; its bind method maps one SamplingLocation to the nine
     * placeholders.
     */
    private final EntityInsertionAdapter<SamplingLocation> __insertionAdapterOfSamplingLocation;

    /**
     * Shared DELETE statement, acquired and released on each deleteByStatus call so the compiled
     * statement can be reused.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteByStatus;

    public SamplingLocationDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSamplingLocation = new EntityInsertionAdapter<SamplingLocation>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns a rowId of 0 into NULL, so SQLite assigns a fresh id. For
                // example, rowId 0 inserts a new row, while rowId 7 replaces the existing row with
                // id 7 through OR REPLACE.
                return "INSERT OR REPLACE INTO `sampling_locations` (`id`,`latitude`,`longitude`,`date_time`,`uuid`,`calculations_status`,`accuracy`,`has_accuracy`,`location_provider`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final SamplingLocation value) {
                // rowId is a primitive long, so it is always bound; 0 is the value that requests a
                // new id, as traced above.
                stmt.bindLong(1, value.rowId);
                // Boxed Double fields can be null and are bound as SQL NULL; otherwise they are
                // unboxed into a double.
                if (value.latitude == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindDouble(2, value.latitude);
                }
                if (value.longitude == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindDouble(3, value.longitude);
                }
                if (value.dateTime == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.dateTime);
                }
                if (value.uuid == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.uuid);
                }
                final int _tmp;
                // SQLite has no boolean type, so true is stored as 1 and false as 0. The same
                // encoding is used by the delete and select filters.
                _tmp = value.calculated ? 1 : 0;
                stmt.bindLong(6, _tmp);
                // accuracy is a primitive float, so it is always bound as a number; hasAccuracy in
                // column 8 records whether that number is meaningful.
                stmt.bindDouble(7, value.accuracy);
                final int _tmp_1;
                _tmp_1 = value.hasAccuracy ? 1 : 0;
                stmt.bindLong(8, _tmp_1);
                if (value.locationProvider == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.locationProvider);
                }
            }
        };
        this.__preparedStmtOfDeleteByStatus = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The single placeholder receives 1 or 0 from deleteByStatus, matching the
                // encoding used on insert.
                final String _query = "DELETE  from sampling_locations where calculations_status =?";
                return _query;
            }
        };
    }

    @Override
    public void insert(final SamplingLocation samplingLocation) {
        // Room's guard against running this blocking call from inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        // The transaction is committed only if setTransactionSuccessful is reached; an exception
        // from insert rolls the write back when endTransaction runs.
        __db.beginTransaction();
        try {
            __insertionAdapterOfSamplingLocation.insert(samplingLocation);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteByStatus(final boolean hasCalculations) {
        __db.assertNotSuspendingTransaction();
        // Acquiring returns the shared compiled statement, which must be released afterwards; the
        // release happens in the finally block below.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByStatus.acquire();
        int _argIndex = 1;
        final int _tmp = hasCalculations ? 1 : 0;
        // Binds true as 1 and false as 0. Passing true removes every row whose calculations_status
        // is 1.
        _stmt.bindLong(_argIndex, _tmp);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // The release comes after endTransaction and inside finally, so the statement is
            // handed back even when the delete throws.
            __preparedStmtOfDeleteByStatus.release(_stmt);
        }
    }

    @Override
    public List<SamplingLocation> getLocationsByStatus(final boolean hasCalculations) {
        // ORDER BY id DESC returns rows with the highest id first, which for auto-assigned ids is
        // the most recently inserted.
        final String _sql = "SELECT * from sampling_locations where calculations_status = ? ORDER BY id DESC";
        // Takes a pooled query object sized for one bind argument; it is released in the finally
        // block below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        final int _tmp = hasCalculations ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp);
        __db.assertNotSuspendingTransaction();
        // Runs the query without copying the cursor and without a cancellation signal, so rows are
        // read directly from the live cursor.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column indexes are looked up by name once per query; a missing column makes
            // getColumnIndexOrThrow throw before any row is read.
            final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "date_time");
            final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
            final int _cursorIndexOfCalculated = CursorUtil.getColumnIndexOrThrow(_cursor, "calculations_status");
            final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
            final int _cursorIndexOfHasAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "has_accuracy");
            final int _cursorIndexOfLocationProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "location_provider");
            // Pre-sizes the list to the row count; an empty result returns an empty list, never
            // null.
            final List<SamplingLocation> _result = new ArrayList<SamplingLocation>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final SamplingLocation _item;
                _item = new SamplingLocation();
                final long _tmpRowId;
                _tmpRowId = _cursor.getLong(_cursorIndexOfRowId);
                _item.rowId = _tmpRowId;
                final Double _tmpLatitude;
                // Cursor.getDouble would return a number for a NULL cell, so the isNull check is
                // what keeps an absent value as null rather than a number.
                if (_cursor.isNull(_cursorIndexOfLatitude)) {
                    _tmpLatitude = null;
                } else {
                    _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
                }
                _item.latitude = _tmpLatitude;
                final Double _tmpLongitude;
                if (_cursor.isNull(_cursorIndexOfLongitude)) {
                    _tmpLongitude = null;
                } else {
                    _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
                }
                _item.longitude = _tmpLongitude;
                final String _tmpDateTime;
                if (_cursor.isNull(_cursorIndexOfDateTime)) {
                    _tmpDateTime = null;
                } else {
                    _tmpDateTime = _cursor.getString(_cursorIndexOfDateTime);
                }
                _item.dateTime = _tmpDateTime;
                final String _tmpUuid;
                if (_cursor.isNull(_cursorIndexOfUuid)) {
                    _tmpUuid = null;
                } else {
                    _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
                }
                _item.uuid = _tmpUuid;
                final boolean _tmpCalculated;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfCalculated);
                // Any non-zero stored value reads back as true, matching the 1/0 encoding used on
                // insert.
                _tmpCalculated = _tmp_1 != 0;
                _item.calculated = _tmpCalculated;
                final float _tmpAccuracy;
                _tmpAccuracy = _cursor.getFloat(_cursorIndexOfAccuracy);
                _item.accuracy = _tmpAccuracy;
                final boolean _tmpHasAccuracy;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfHasAccuracy);
                _tmpHasAccuracy = _tmp_2 != 0;
                _item.hasAccuracy = _tmpHasAccuracy;
                final String _tmpLocationProvider;
                if (_cursor.isNull(_cursorIndexOfLocationProvider)) {
                    _tmpLocationProvider = null;
                } else {
                    _tmpLocationProvider = _cursor.getString(_cursorIndexOfLocationProvider);
                }
                _item.locationProvider = _tmpLocationProvider;
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the query in finally returns both resources even if
            // a column lookup throws.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * An empty list means this DAO relies on no custom type converters.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
