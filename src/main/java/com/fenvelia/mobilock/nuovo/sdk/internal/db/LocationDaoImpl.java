package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room access to the `location` table. Every method blocks the caller.
 */
public final class LocationDaoImpl implements DeviceLocationDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<DeviceLocation> __insertionAdapterOfDeviceLocation;

    private final EntityDeletionOrUpdateAdapter<DeviceLocation> __deletionAdapterOfDeviceLocation;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    private final SharedSQLiteStatement __preparedStmtOfDeleteByStatus;

    public LocationDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDeviceLocation = new EntityInsertionAdapter<DeviceLocation>(__db) {
            @Override
            public String createQuery() {
                // An id of 0 is stored as NULL and gets a fresh row id; a stored id replaces its row,
                // which is how a changed status is written back.
                return "INSERT OR REPLACE INTO `location` (`id`,`latitude`,`longitude`,`address`,`date_time`,`uuid`,`status`,`accuracy`,`has_accuracy`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DeviceLocation value) {
                stmt.bindLong(1, value.id);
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
                if (value.address == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.address);
                }
                if (value.dateTime == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.dateTime);
                }
                if (value.uuid == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.uuid);
                }
                stmt.bindLong(7, value.isStatus ? 1 : 0);
                stmt.bindDouble(8, value.accuracy);
                stmt.bindLong(9, value.mHasAccuracy ? 1 : 0);
            }
        };
        this.__deletionAdapterOfDeviceLocation = new EntityDeletionOrUpdateAdapter<DeviceLocation>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `location` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DeviceLocation value) {
                stmt.bindLong(1, value.id);
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM location";
            }
        };
        this.__preparedStmtOfDeleteByStatus = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM location WHERE status = ?";
            }
        };
    }

    @Override
    public void insert(DeviceLocation location) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfDeviceLocation.insert(location);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(DeviceLocation location) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfDeviceLocation.handle(location);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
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
    public void deleteByStatus(boolean status) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByStatus.acquire();
        _stmt.bindLong(1, status ? 1 : 0);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByStatus.release(_stmt);
        }
    }

    @Override
    public List<DeviceLocation> getAllLocations() {
        return query(RoomSQLiteQuery.acquire("SELECT * FROM location", 0));
    }

    @Override
    public List<DeviceLocation> getLocations() {
        return query(RoomSQLiteQuery.acquire("SELECT * FROM location", 0));
    }

    @Override
    public List<DeviceLocation> getByStatus(boolean status, int limit) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM location WHERE status = ? LIMIT ?", 2);
        _statement.bindLong(1, status ? 1 : 0);
        _statement.bindLong(2, limit);
        return query(_statement);
    }

    @Override
    public long countByStatus(boolean status) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM location WHERE status = ?", 1);
        _statement.bindLong(1, status ? 1 : 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            return _cursor.moveToFirst() ? _cursor.getLong(0) : 0;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * date_time holds epoch milliseconds as text, so it is compared as a number.
     */
    @Override
    public List<DeviceLocation> getInRange(long startTime, long endTime) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM location WHERE CAST(date_time AS INTEGER) BETWEEN ? AND ?", 2);
        _statement.bindLong(1, startTime);
        _statement.bindLong(2, endTime);
        return query(_statement);
    }

    private List<DeviceLocation> query(RoomSQLiteQuery _statement) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
            final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "date_time");
            final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "accuracy");
            final int _cursorIndexOfHasAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "has_accuracy");
            final List<DeviceLocation> _result = new ArrayList<DeviceLocation>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final DeviceLocation _item = new DeviceLocation(
                        _cursor.getDouble(_cursorIndexOfLatitude),
                        _cursor.getDouble(_cursorIndexOfLongitude),
                        _cursor.isNull(_cursorIndexOfAddress) ? null : _cursor.getString(_cursorIndexOfAddress),
                        _cursor.getInt(_cursorIndexOfHasAccuracy) != 0,
                        _cursor.getFloat(_cursorIndexOfAccuracy));
                _item.id = _cursor.getLong(_cursorIndexOfId);
                // The constructor stamps the current time; the stored time replaces it.
                _item.dateTime = _cursor.isNull(_cursorIndexOfDateTime) ? null : _cursor.getString(_cursorIndexOfDateTime);
                _item.uuid = _cursor.isNull(_cursorIndexOfUuid) ? null : _cursor.getString(_cursorIndexOfUuid);
                _item.isStatus = _cursor.getInt(_cursorIndexOfStatus) != 0;
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
