package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.UsedCodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room access to the `used_codes` table. Every method blocks the caller.
 */
public final class UsedCodesDaoImpl implements UsedCodesDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<UsedCodes> __insertionAdapterOfUsedCodes;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public UsedCodesDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfUsedCodes = new EntityInsertionAdapter<UsedCodes>(__db) {
            @Override
            public String createQuery() {
                // An id of 0 is stored as NULL, so a new code gets a fresh row id.
                return "INSERT OR REPLACE INTO `used_codes` (`id`,`code`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, UsedCodes value) {
                stmt.bindLong(1, value.id);
                if (value.mCode == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.mCode);
                }
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM used_codes";
            }
        };
    }

    @Override
    public void insert(UsedCodes code) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfUsedCodes.insert(code);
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
    public List<UsedCodes> getAll() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM used_codes", 0);
        return query(_statement);
    }

    /**
     * Returns null when the code was never stored. A null code is bound as NULL and matches nothing.
     */
    @Override
    public UsedCodes findByCode(String code) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM used_codes WHERE code = ? LIMIT 1", 1);
        if (code == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, code);
        }
        final List<UsedCodes> _rows = query(_statement);
        return _rows.isEmpty() ? null : _rows.get(0);
    }

    private List<UsedCodes> query(RoomSQLiteQuery _statement) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
            final List<UsedCodes> _result = new ArrayList<UsedCodes>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final UsedCodes _item = new UsedCodes();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.mCode = _cursor.isNull(_cursorIndexOfCode) ? null : _cursor.getString(_cursorIndexOfCode);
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
