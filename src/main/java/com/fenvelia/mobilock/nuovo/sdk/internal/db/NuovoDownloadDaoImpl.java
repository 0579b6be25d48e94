package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoDownload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room access to the `nuovo_download` table. Every method blocks the caller.
 */
public final class NuovoDownloadDaoImpl implements NuovoDownloadDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<NuovoDownload> __insertionAdapterOfNuovoDownload;

    private final EntityDeletionOrUpdateAdapter<NuovoDownload> __updateAdapterOfNuovoDownload;

    private final EntityDeletionOrUpdateAdapter<NuovoDownload> __deletionAdapterOfNuovoDownload;

    public NuovoDownloadDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfNuovoDownload = new EntityInsertionAdapter<NuovoDownload>(__db) {
            @Override
            public String createQuery() {
                // An id of 0 is stored as NULL and gets a fresh row id; a stored id replaces its row.
                return "INSERT OR REPLACE INTO `nuovo_download` (`download_id`,`download_type`,`file_path`,`checksum`,`url`,`package_name`,`version_code`,`version_name`,`processed`,`label_name`,`icon_url`,`local_icon_path`,`updated_at`,`download_attempt`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0))";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, NuovoDownload value) {
                bindColumns(stmt, value);
            }
        };
        this.__updateAdapterOfNuovoDownload = new EntityDeletionOrUpdateAdapter<NuovoDownload>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `nuovo_download` SET `download_id` = ?,`download_type` = ?,`file_path` = ?,`checksum` = ?,`url` = ?,`package_name` = ?,`version_code` = ?,`version_name` = ?,`processed` = ?,`label_name` = ?,`icon_url` = ?,`local_icon_path` = ?,`updated_at` = ?,`download_attempt` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, NuovoDownload value) {
                bindColumns(stmt, value);
            }
        };
        this.__deletionAdapterOfNuovoDownload = new EntityDeletionOrUpdateAdapter<NuovoDownload>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `nuovo_download` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, NuovoDownload value) {
                stmt.bindLong(1, value.getId());
            }
        };
    }

    /**
     * Binds the fourteen data columns at 1..14 and the id at 15, the order both the INSERT and the
     * UPDATE use.
     */
    private static void bindColumns(SupportSQLiteStatement stmt, NuovoDownload value) {
        stmt.bindLong(1, value.getUniqueId());
        stmt.bindLong(2, value.getType());
        bindText(stmt, 3, value.getFilePath());
        bindText(stmt, 4, value.getChecksum());
        bindText(stmt, 5, value.getDownloadUrl());
        bindText(stmt, 6, value.getPackageName());
        stmt.bindLong(7, value.getVersionCode());
        bindText(stmt, 8, value.getVersionName());
        stmt.bindLong(9, value.isProcessed() ? 1 : 0);
        bindText(stmt, 10, value.getLabelName());
        bindText(stmt, 11, value.getIconUrl());
        bindText(stmt, 12, value.getLocalIconUrl());
        stmt.bindLong(13, value.getUpdatedAt());
        stmt.bindLong(14, value.getDownloadAttempt());
        stmt.bindLong(15, value.getId());
    }

    private static void bindText(SupportSQLiteProgram stmt, int index, String text) {
        if (text == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, text);
        }
    }

    @Override
    public void insertDownload(NuovoDownload download) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfNuovoDownload.insert(download);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateDownload(NuovoDownload download) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __updateAdapterOfNuovoDownload.handle(download);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteDownload(NuovoDownload download) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfNuovoDownload.handle(download);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Looks a download up by its file path.
     */
    @Override
    public NuovoDownload findByKey(String downloadKey) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM nuovo_download WHERE file_path = ? ORDER BY id DESC LIMIT 1", 1);
        bindText(_statement, 1, downloadKey);
        return first(query(_statement));
    }

    /**
     * Looks a download up by the DownloadManager id it was stored with.
     */
    @Override
    public NuovoDownload getById(long downloadId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM nuovo_download WHERE download_id = ? ORDER BY id DESC LIMIT 1", 1);
        _statement.bindLong(1, downloadId);
        return first(query(_statement));
    }

    /**
     * Looks a download up by its package name.
     */
    @Override
    public NuovoDownload getByKey(String downloadKey) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM nuovo_download WHERE package_name = ? ORDER BY id DESC LIMIT 1", 1);
        bindText(_statement, 1, downloadKey);
        return first(query(_statement));
    }

    /**
     * Downloads of the given type whose package is not in excludedPackages; an empty list leaves
     * none out.
     */
    @Override
    public List<NuovoDownload> getByStatusIn(int type, List<String> excludedPackages) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT * FROM nuovo_download WHERE download_type = ? AND package_name NOT IN (");
        final int _inputSize = excludedPackages == null ? 0 : excludedPackages.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), 1 + _inputSize);
        _statement.bindLong(1, type);
        int _argIndex = 2;
        if (excludedPackages != null) {
            for (String _item : excludedPackages) {
                bindText(_statement, _argIndex, _item);
                _argIndex++;
            }
        }
        return query(_statement);
    }

    private static NuovoDownload first(List<NuovoDownload> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    private List<NuovoDownload> query(RoomSQLiteQuery _statement) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUniqueId = CursorUtil.getColumnIndexOrThrow(_cursor, "download_id");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "download_type");
            final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
            final int _cursorIndexOfChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
            final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "package_name");
            final int _cursorIndexOfVersionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "version_code");
            final int _cursorIndexOfVersionName = CursorUtil.getColumnIndexOrThrow(_cursor, "version_name");
            final int _cursorIndexOfProcessed = CursorUtil.getColumnIndexOrThrow(_cursor, "processed");
            final int _cursorIndexOfLabelName = CursorUtil.getColumnIndexOrThrow(_cursor, "label_name");
            final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_url");
            final int _cursorIndexOfLocalIconPath = CursorUtil.getColumnIndexOrThrow(_cursor, "local_icon_path");
            final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
            final int _cursorIndexOfDownloadAttempt = CursorUtil.getColumnIndexOrThrow(_cursor, "download_attempt");
            final List<NuovoDownload> _result = new ArrayList<NuovoDownload>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final NuovoDownload _item = new NuovoDownload();
                _item.setId(_cursor.getLong(_cursorIndexOfId));
                _item.setUniqueId(_cursor.getLong(_cursorIndexOfUniqueId));
                _item.setType(_cursor.getInt(_cursorIndexOfType));
                _item.setFilePath(_cursor.isNull(_cursorIndexOfFilePath) ? null : _cursor.getString(_cursorIndexOfFilePath));
                _item.setChecksum(_cursor.isNull(_cursorIndexOfChecksum) ? null : _cursor.getString(_cursorIndexOfChecksum));
                // The url and package name setters reject null, so a NULL column leaves them unset.
                if (!_cursor.isNull(_cursorIndexOfUrl)) {
                    _item.setDownloadUrl(_cursor.getString(_cursorIndexOfUrl));
                }
                if (!_cursor.isNull(_cursorIndexOfPackageName)) {
                    _item.setPackageName(_cursor.getString(_cursorIndexOfPackageName));
                }
                _item.setVersionCode(_cursor.getInt(_cursorIndexOfVersionCode));
                _item.setVersionName(_cursor.isNull(_cursorIndexOfVersionName) ? null : _cursor.getString(_cursorIndexOfVersionName));
                _item.setProcessed(_cursor.getInt(_cursorIndexOfProcessed) != 0);
                _item.setLabelName(_cursor.isNull(_cursorIndexOfLabelName) ? null : _cursor.getString(_cursorIndexOfLabelName));
                _item.setIconUrl(_cursor.isNull(_cursorIndexOfIconUrl) ? null : _cursor.getString(_cursorIndexOfIconUrl));
                _item.setLocalIconUrl(_cursor.isNull(_cursorIndexOfLocalIconPath) ? null : _cursor.getString(_cursorIndexOfLocalIconPath));
                _item.setUpdatedAt(_cursor.getLong(_cursorIndexOfUpdatedAt));
                _item.setDownloadAttempt(_cursor.getInt(_cursorIndexOfDownloadAttempt));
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
