package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.HiddenApps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room access to the `hidden_apps` table, keyed by package name. Every method blocks the caller.
 */
public final class HiddenAppsDaoImpl implements HiddenAppsDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<HiddenApps> __insertionAdapterOfHiddenApps;

    private final SharedSQLiteStatement __preparedStmtOfDeleteByPackageName;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public HiddenAppsDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfHiddenApps = new EntityInsertionAdapter<HiddenApps>(__db) {
            @Override
            public String createQuery() {
                // The package name is the key, so saving a package again replaces its row.
                return "INSERT OR REPLACE INTO `hidden_apps` (`package_name`,`policy_type`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, HiddenApps value) {
                stmt.bindString(1, value.packageName);
                stmt.bindLong(2, value.policyType);
            }
        };
        this.__preparedStmtOfDeleteByPackageName = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM hidden_apps WHERE package_name = ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM hidden_apps";
            }
        };
    }

    @Override
    public void insert(HiddenApps hiddenApps) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfHiddenApps.insert(hiddenApps);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteByPackageName(String packageName) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByPackageName.acquire();
        if (packageName == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, packageName);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByPackageName.release(_stmt);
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
    public List<HiddenApps> getAll() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM hidden_apps", 0);
        return query(_statement);
    }

    /**
     * Returns null when the package is not hidden.
     */
    @Override
    public HiddenApps getByPackageName(String packageName) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM hidden_apps WHERE package_name = ? LIMIT 1", 1);
        if (packageName == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, packageName);
        }
        final List<HiddenApps> _rows = query(_statement);
        return _rows.isEmpty() ? null : _rows.get(0);
    }

    /**
     * Rows of the given policy type only.
     */
    @Override
    public List<HiddenApps> getWithLimit(int policyType) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM hidden_apps WHERE policy_type = ?", 1);
        _statement.bindLong(1, policyType);
        return query(_statement);
    }

    private List<HiddenApps> query(RoomSQLiteQuery _statement) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfPolicyType = CursorUtil.getColumnIndexOrThrow(_cursor, "policy_type");
            final List<HiddenApps> _result = new ArrayList<HiddenApps>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(new HiddenApps(_cursor.getString(_cursorIndexOfPackageName),
                        _cursor.getInt(_cursorIndexOfPolicyType)));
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
