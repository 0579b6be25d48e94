package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.ValtaLorAnalytics;

import java.util.Collections;
import java.util.List;

/**
 * Room access to the `lock_schedule_analytics` table. Every method blocks the caller.
 */
public final class ValtaLorAnalyticsDaoImpl implements ValtaLorAnalyticsDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<ValtaLorAnalytics> __insertionAdapterOfValtaLorAnalytics;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public ValtaLorAnalyticsDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfValtaLorAnalytics = new EntityInsertionAdapter<ValtaLorAnalytics>(__db) {
            @Override
            public String createQuery() {
                // An id of 0 is stored as NULL and gets a fresh row id; a stored id replaces its row.
                return "INSERT OR REPLACE INTO `lock_schedule_analytics` (`id`,`schedule_unique_id`,`name`,`date_time`,`status`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ValtaLorAnalytics value) {
                stmt.bindLong(1, value.mId);
                if (value.mScheduleId == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.mScheduleId);
                }
                if (value.mName == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.mName);
                }
                stmt.bindLong(4, value.mDateTime);
                stmt.bindLong(5, value.mStatus);
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM lock_schedule_analytics";
            }
        };
    }

    @Override
    public void insert(ValtaLorAnalytics analytics) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfValtaLorAnalytics.insert(analytics);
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

    /**
     * The newest row (highest id) of the schedule, or null.
     */
    @Override
    public ValtaLorAnalytics getLastItemById(String scheduleId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM lock_schedule_analytics WHERE schedule_unique_id = ? ORDER BY id DESC LIMIT 1", 1);
        if (scheduleId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, scheduleId);
        }
        return queryFirst(_statement);
    }

    /**
     * The newest row of the schedule with the given status, or null.
     */
    @Override
    public ValtaLorAnalytics getByUniqueIdAndStatus(String scheduleId, int status) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM lock_schedule_analytics WHERE schedule_unique_id = ? AND status = ? ORDER BY id DESC LIMIT 1", 2);
        if (scheduleId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, scheduleId);
        }
        _statement.bindLong(2, status);
        return queryFirst(_statement);
    }

    /**
     * The newest row of the whole table, or null when it is empty.
     */
    @Override
    public ValtaLorAnalytics getLastItem() {
        return queryFirst(RoomSQLiteQuery.acquire("SELECT * FROM lock_schedule_analytics ORDER BY id DESC LIMIT 1", 0));
    }

    private ValtaLorAnalytics queryFirst(RoomSQLiteQuery _statement) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfScheduleId = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_unique_id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "date_time");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final ValtaLorAnalytics _result;
            if (_cursor.moveToFirst()) {
                _result = new ValtaLorAnalytics(
                        _cursor.isNull(_cursorIndexOfScheduleId) ? null : _cursor.getString(_cursorIndexOfScheduleId),
                        _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName),
                        _cursor.getLong(_cursorIndexOfDateTime),
                        _cursor.getInt(_cursorIndexOfStatus));
                _result.mId = _cursor.getLong(_cursorIndexOfId);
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
