package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceProperties;

import java.util.Collections;
import java.util.List;

/**
 * Room access to the `device_properties` table. Every method blocks the caller.
 */
public final class DevicePropertiesDaoImpl implements DevicePropertiesDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<DeviceProperties> __insertionAdapterOfDeviceProperties;

    private final SharedSQLiteStatement __preparedStmtOfDelete;

    public DevicePropertiesDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDeviceProperties = new EntityInsertionAdapter<DeviceProperties>(__db) {
            @Override
            public String createQuery() {
                // An id of 0 is stored as NULL and gets a fresh row id; a stored id replaces its row.
                return "INSERT OR REPLACE INTO `device_properties` (`id`,`device_id`,`uuid`,`meta_data`,`custom_fields`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DeviceProperties value) {
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getDeviceId());
                if (value.getUUID() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getUUID());
                }
                if (value.getMetaData() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getMetaData());
                }
                if (value.getCustomFields() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getCustomFields());
                }
            }
        };
        this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM device_properties";
            }
        };
    }

    @Override
    public void insert(DeviceProperties properties) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfDeviceProperties.insert(properties);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDelete.release(_stmt);
        }
    }

    /**
     * Returns the first stored row, or null when none is stored.
     */
    @Override
    public DeviceProperties get() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM device_properties LIMIT 1", 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
            final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
            final int _cursorIndexOfMetaData = CursorUtil.getColumnIndexOrThrow(_cursor, "meta_data");
            final int _cursorIndexOfCustomFields = CursorUtil.getColumnIndexOrThrow(_cursor, "custom_fields");
            final DeviceProperties _result;
            if (_cursor.moveToFirst()) {
                _result = new DeviceProperties();
                _result.setId(_cursor.getLong(_cursorIndexOfId));
                _result.setDeviceId(_cursor.getInt(_cursorIndexOfDeviceId));
                _result.setUuid(_cursor.isNull(_cursorIndexOfUuid) ? null : _cursor.getString(_cursorIndexOfUuid));
                _result.setMetaData(_cursor.isNull(_cursorIndexOfMetaData) ? null : _cursor.getString(_cursorIndexOfMetaData));
                _result.setCustomFields(_cursor.isNull(_cursorIndexOfCustomFields) ? null : _cursor.getString(_cursorIndexOfCustomFields));
            } else {
                _result = null;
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
