package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.AppConfig;

import io.reactivex.Maybe;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room access to the `config` table. The reads return the first row, so the table is treated as
 * holding one config.
 */
public final class AppConfigDaoImpl implements AppConfigDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<AppConfig> __insertionAdapterOfAppConfig;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public AppConfigDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAppConfig = new EntityInsertionAdapter<AppConfig>(__db) {
            @Override
            public String createQuery() {
                // The id is a TEXT key, so a config saved again with its own id replaces its row.
                return "INSERT OR REPLACE INTO `config` (`id`,`base_url`,`qr_code_key`,`raw`,`auto_enroll`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AppConfig value) {
                stmt.bindString(1, value.mId);
                if (value.mBaseURL == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.mBaseURL);
                }
                if (value.mKey == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.mKey);
                }
                if (value.mRaw == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.mRaw);
                }
                stmt.bindLong(5, value.mAutoEnroll ? 1 : 0);
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM config";
            }
        };
    }

    @Override
    public void insert(AppConfig config) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfAppConfig.insert(config);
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
     * Completes empty when no config is stored, because Maybe.fromCallable treats null as empty.
     */
    @Override
    public Maybe<AppConfig> getConfig() {
        final String _sql = "SELECT * FROM config LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return Maybe.fromCallable(new Callable<AppConfig>() {
            @Override
            public AppConfig call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfBaseURL = CursorUtil.getColumnIndexOrThrow(_cursor, "base_url");
                    final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "qr_code_key");
                    final int _cursorIndexOfRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "raw");
                    final int _cursorIndexOfAutoEnroll = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_enroll");
                    final AppConfig _result;
                    if (_cursor.moveToFirst()) {
                        _result = new AppConfig();
                        _result.mId = _cursor.getString(_cursorIndexOfId);
                        _result.mBaseURL = _cursor.isNull(_cursorIndexOfBaseURL) ? null : _cursor.getString(_cursorIndexOfBaseURL);
                        _result.mKey = _cursor.isNull(_cursorIndexOfKey) ? null : _cursor.getString(_cursorIndexOfKey);
                        _result.mRaw = _cursor.isNull(_cursorIndexOfRaw) ? null : _cursor.getString(_cursorIndexOfRaw);
                        _result.mAutoEnroll = _cursor.getInt(_cursorIndexOfAutoEnroll) != 0;
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Maybe<AppConfig> getAppConfig() {
        return getConfig();
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
