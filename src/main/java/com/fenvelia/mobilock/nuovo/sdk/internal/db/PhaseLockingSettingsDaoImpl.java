/*
 * Persists PhaseLockingSettings rows in phase_lock_settings through Room, reading and writing the
 * model's public fields directly rather than through accessors. insertSettings writes one row in a
 * transaction and deleteAllSettings clears the table the same way. getSettingsWithLimit maps only
 * the first row it reads back, or returns null. The skip flag is the one column that needs
 * converting; it is stored as 1 or 0.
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

import com.fenvelia.mobilock.nuovo.sdk.internal.models.PhaseLockingSettings;

import java.util.Collections;
import java.util.List;

@SuppressWarnings( "unchecked" )
public final class PhaseLockingSettingsDaoImpl implements PhaseLockingSettingsDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<PhaseLockingSettings> insertionAdapter;

  private final SharedSQLiteStatement deleteAllStatement;

  public PhaseLockingSettingsDaoImpl( RoomDatabase database ) {
    this.database = database;
    this.insertionAdapter =
        new EntityInsertionAdapter<PhaseLockingSettings>( database ) {
          @Override
          public String createQuery() {
            // An id of 0 is written as NULL so SQLite assigns a new row id.
            return "INSERT OR REPLACE INTO `phase_lock_settings` (`id`,`phase_lock_type`,`phase_lock_mode`,`phase_one_days`,`phase_two_days`,`skip_on_lock`) VALUES (nullif(?, 0),?,?,?,?,?)" ;
          }

          @Override
          public void bind( SupportSQLiteStatement stmt,
              PhaseLockingSettings value ) {
            // Placeholder order follows the INSERT column list, with id first so nullif can map 0
            // to NULL.
            stmt.bindLong( 1, value.mId );
            stmt.bindLong( 2, value.mPhaseLockType );
            stmt.bindLong( 3, value.mPhaseLockMode );
            stmt.bindLong( 4, value.mPhaseOneDays );
            stmt.bindLong( 5, value.mPhaseTwoDays );
            final int _tmp;
            // SQLite has no boolean type, so true is stored as 1 and false as 0.
            _tmp = value.mSkipOnAdminLock ? 1 : 0;
            stmt.bindLong( 6, _tmp );
          }
        };
    this.deleteAllStatement = new SharedSQLiteStatement( database ) {
      @Override
      public String createQuery() {
        return "DELETE FROM phase_lock_settings" ;
      }
    };
  }

  /**
   * A nonzero mId that already exists replaces that row; if bind or insert throws,
   * setTransactionSuccessful is skipped and the write is rolled back.
   */
  @Override
  public void insertSettings( final PhaseLockingSettings settings ) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      insertionAdapter.insert( settings );
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Clears every settings row inside one transaction; the shared statement is released after the
   * transaction ends so later calls can reuse it.
   */
  @Override
  public void deleteAllSettings() {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement stmt = deleteAllStatement.acquire();
    database.beginTransaction();
    try {
      stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAllStatement.release( stmt );
    }
  }

  /**
   * Only the first row of the result is mapped, so any limit above 1 still yields one object;
   * limit 0 gives an empty cursor and a null result; with no ORDER BY, the query does not fix
   * which row comes first.
   */
  @Override
  public PhaseLockingSettings getSettingsWithLimit( final int limit ) {
    final String _sql = "SELECT * FROM phase_lock_settings LIMIT ?" ;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire( _sql, 1 );
    int _argIndex = 1;
    _statement.bindLong( _argIndex, limit );
    database.assertNotSuspendingTransaction();
    final Cursor _cursor =
        DBUtil.query( database, _statement, false, null );
    try {
      final int _cursorIndexOfId =
          CursorUtil.getColumnIndexOrThrow( _cursor, "id" );
      final int _cursorIndexOfMPhaseLockType = CursorUtil
          .getColumnIndexOrThrow( _cursor, "phase_lock_type" );
      final int _cursorIndexOfMPhaseLockMode = CursorUtil
          .getColumnIndexOrThrow( _cursor, "phase_lock_mode" );
      final int _cursorIndexOfMPhaseOneDays = CursorUtil
          .getColumnIndexOrThrow( _cursor, "phase_one_days" );
      final int _cursorIndexOfMPhaseTwoDays = CursorUtil
          .getColumnIndexOrThrow( _cursor, "phase_two_days" );
      final int _cursorIndexOfMSkipOnAdminLock = CursorUtil
          .getColumnIndexOrThrow( _cursor, "skip_on_lock" );
      final PhaseLockingSettings _result;
      if ( _cursor.moveToFirst() ) {
        _result = new PhaseLockingSettings();
        final long _tmpMId;
        _tmpMId = _cursor.getLong( _cursorIndexOfId );
        _result.mId = _tmpMId;
        final int _tmpMPhaseLockType;
        _tmpMPhaseLockType = _cursor.getInt( _cursorIndexOfMPhaseLockType );
        _result.mPhaseLockType = _tmpMPhaseLockType;
        final int _tmpMPhaseLockMode;
        _tmpMPhaseLockMode = _cursor.getInt( _cursorIndexOfMPhaseLockMode );
        _result.mPhaseLockMode = _tmpMPhaseLockMode;
        final int _tmpMPhaseOneDays;
        _tmpMPhaseOneDays = _cursor.getInt( _cursorIndexOfMPhaseOneDays );
        _result.mPhaseOneDays = _tmpMPhaseOneDays;
        final int _tmpMPhaseTwoDays;
        _tmpMPhaseTwoDays = _cursor.getInt( _cursorIndexOfMPhaseTwoDays );
        _result.mPhaseTwoDays = _tmpMPhaseTwoDays;
        final boolean _tmpMSkipOnAdminLock;
        final int _tmp;
        _tmp = _cursor.getInt( _cursorIndexOfMSkipOnAdminLock );
        // Any nonzero value reads as true: a stored 2 gives true, and only 0 gives false.
        _tmpMSkipOnAdminLock = _tmp != 0;
        _result.mSkipOnAdminLock = _tmpMSkipOnAdminLock;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Empty because the one boolean column is converted inline to 1 or 0, so no type converters are
   * registered.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
