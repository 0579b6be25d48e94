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

import com.fenvelia.mobilock.nuovo.sdk.internal.models.BlockedUninstallPackages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room access to the `blocked_uninstall_packages` table. Every method blocks the caller.
 */
public final class BlockedUninstallPackagesDaoImpl implements BlockedUninstallPackagesDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<BlockedUninstallPackages> __insertionAdapterOfPackages;

    private final EntityDeletionOrUpdateAdapter<BlockedUninstallPackages> __deletionAdapterOfPackages;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public BlockedUninstallPackagesDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPackages = new EntityInsertionAdapter<BlockedUninstallPackages>(__db) {
            @Override
            public String createQuery() {
                // An id of 0 is stored as NULL and gets a fresh row id; a stored id replaces its row.
                return "INSERT OR REPLACE INTO `blocked_uninstall_packages` (`id`,`package_name`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, BlockedUninstallPackages value) {
                stmt.bindLong(1, value.mId);
                if (value.mPackageName == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.mPackageName);
                }
            }
        };
        this.__deletionAdapterOfPackages = new EntityDeletionOrUpdateAdapter<BlockedUninstallPackages>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `blocked_uninstall_packages` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, BlockedUninstallPackages value) {
                stmt.bindLong(1, value.mId);
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM blocked_uninstall_packages";
            }
        };
    }

    @Override
    public void insert(BlockedUninstallPackages packages) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfPackages.insert(packages);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(BlockedUninstallPackages packages) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfPackages.handle(packages);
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
    public List<BlockedUninstallPackages> getAll() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM blocked_uninstall_packages", 0);
        return query(_statement);
    }

    /**
     * Returns null when no row has this package name.
     */
    @Override
    public BlockedUninstallPackages findByPackage(String packageName) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM blocked_uninstall_packages WHERE package_name = ? LIMIT 1", 1);
        if (packageName == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, packageName);
        }
        final List<BlockedUninstallPackages> _rows = query(_statement);
        return _rows.isEmpty() ? null : _rows.get(0);
    }

    private List<BlockedUninstallPackages> query(RoomSQLiteQuery _statement) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final List<BlockedUninstallPackages> _result = new ArrayList<BlockedUninstallPackages>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final BlockedUninstallPackages _item = new BlockedUninstallPackages(
                        _cursor.isNull(_cursorIndexOfPackageName) ? null : _cursor.getString(_cursorIndexOfPackageName));
                _item.mId = _cursor.getLong(_cursorIndexOfId);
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
