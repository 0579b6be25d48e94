/*
 * Stores and queries rows of phase_lock_apps through Room with fixed SQL strings; each row holds
 * an id, a package name, a phase number and an extra text field. The insert and delete statements
 * are compiled once in the constructor and reused. Each read acquires a pooled query, maps every
 * cursor row into a PhaseLockApps through its setters, and releases the cursor and query in a
 * finally block. Writes run in their own transaction and commit only once the statement has run.
 * List lookups return an empty list when nothing matches, and single lookups return null.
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

import com.fenvelia.mobilock.nuovo.sdk.internal.models.PhaseLockApps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The column names read below must match the phase_lock_apps schema; each read throws on a missing
 * column instead of reading a wrong one.
 */
@SuppressWarnings( "unchecked" )
public final class PhaseLockAppsDaoImpl implements PhaseLockAppsDao {
  private final RoomDatabase database;

  /**
   * Reused for every insertApp call; createQuery supplies its SQL and bind fills it for each item.
   */
  private final EntityInsertionAdapter<PhaseLockApps> insertionAdapter;

  /**
   * Shared compiled deletes; each acquire is paired with a release in a finally block so the next
   * call can reuse the statement.
   */
  private final SharedSQLiteStatement deleteByIdStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  public PhaseLockAppsDaoImpl( RoomDatabase database ) {
    this.database = database;
    this.insertionAdapter =
        new EntityInsertionAdapter<PhaseLockApps>( database ) {
          @Override
          public String createQuery() {
            // An id of 0 is written as NULL so SQLite assigns a new row id.
            return "INSERT OR REPLACE INTO `phase_lock_apps` (`id`,`package_name`,`phase_number`,`extra_field_one`) VALUES (nullif(?, 0),?,?,?)" ;
          }

          @Override
          public void bind( SupportSQLiteStatement stmt,
              PhaseLockApps value ) {
            // Example: id 0 binds 0, nullif turns it into NULL and SQLite picks a fresh row id; id
            // 12 binds 12 and, through INSERT OR REPLACE, replaces the row holding id 12 if there
            // is one.
            stmt.bindLong( 1, value.getMId() );
            // A null package name or extra field is stored as SQL NULL; a row with a NULL package
            // name can never be found by getAppByPackageName.
            if ( value.getMAppPackageName() == null ) {
              stmt.bindNull( 2 );
            } else {
              stmt.bindString( 2, value.getMAppPackageName() );
            }
            stmt.bindLong( 3, value.getMPhase() );
            if ( value.getMExtraField1() == null ) {
              stmt.bindNull( 4 );
            } else {
              stmt.bindString( 4, value.getMExtraField1() );
            }
          }
        };
    this.deleteByIdStatement = new SharedSQLiteStatement( database ) {
      @Override
      public String createQuery() {
        return "DELETE FROM phase_lock_apps WHERE id=?" ;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement( database ) {
      @Override
      public String createQuery() {
        return "DELETE FROM phase_lock_apps" ;
      }
    };
  }

  /**
   * If the adapter throws, endTransaction runs without the success mark and the insert is rolled
   * back.
   */
  @Override
  public void insertApp( final PhaseLockApps phaseLockApp ) {
    // Room's guard against running this blocking call inside a suspending transaction.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      insertionAdapter.insert( phaseLockApp );
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Returns all rows in no order the query fixes; an empty table gives an empty list, not null.
   */
  @Override
  public List<PhaseLockApps> getAllApps() {
    final String _sql = "SELECT * FROM phase_lock_apps" ;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire( _sql, 0 );
    database.assertNotSuspendingTransaction();
    final Cursor _cursor =
        DBUtil.query( database, _statement, false, null );
    try {
      final int _cursorIndexOfId =
          CursorUtil.getColumnIndexOrThrow( _cursor, "id" );
      final int _cursorIndexOfMAppPackageName = CursorUtil
          .getColumnIndexOrThrow( _cursor, "package_name" );
      final int _cursorIndexOfMPhase =
          CursorUtil.getColumnIndexOrThrow( _cursor, "phase_number" );
      final int _cursorIndexOfMExtraField1 = CursorUtil
          .getColumnIndexOrThrow( _cursor, "extra_field_one" );
      final List<PhaseLockApps> _result =
          new ArrayList<PhaseLockApps>( _cursor.getCount() );
      // Each row gets a fresh item filled through setters, so all four columns overwrite the
      // no-arg constructor's defaults.
      while ( _cursor.moveToNext() ) {
        final PhaseLockApps _item;
        _item = new PhaseLockApps();
        final long _tmpMId;
        _tmpMId = _cursor.getLong( _cursorIndexOfId );
        _item.setMId( _tmpMId );
        final String _tmpMAppPackageName;
        // NULL text columns map back to Java null.
        _tmpMAppPackageName =
            _cursor.isNull( _cursorIndexOfMAppPackageName ) ? null : _cursor.getString( _cursorIndexOfMAppPackageName );
        _item.setMAppPackageName( _tmpMAppPackageName );
        final int _tmpMPhase;
        _tmpMPhase = _cursor.getInt( _cursorIndexOfMPhase );
        _item.setMPhase( _tmpMPhase );
        final String _tmpMExtraField1;
        _tmpMExtraField1 =
            _cursor.isNull( _cursorIndexOfMExtraField1 ) ? null : _cursor.getString( _cursorIndexOfMExtraField1 );
        _item.setMExtraField1( _tmpMExtraField1 );
        _result.add( _item );
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Removes every row in one transaction; on an empty table it deletes nothing and still commits.
   */
  @Override
  public void deleteAllApps() {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement stmt = deleteAllStatement.acquire();
    database.beginTransaction();
    try {
      stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      // Released after endTransaction, so the statement is handed back for reuse only once the
      // delete has finished, whether it committed or not.
      deleteAllStatement.release( stmt );
    }
  }

  /**
   * An id with no matching row deletes nothing and raises no error.
   */
  @Override
  public void deleteAppById( final long id ) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement stmt = deleteByIdStatement.acquire();
    // Bound before the transaction opens; the acquired statement stays with this call until it is
    // released.
    stmt.bindLong( 1, id );
    database.beginTransaction();
    try {
      stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteByIdStatement.release( stmt );
    }
  }

  /**
   * Example: on a table of 10 rows, limit 3 returns 3 rows and limit 0 returns an empty list,
   * while a negative limit means no bound in SQLite, so all 10 come back; with no ORDER BY, the
   * query does not fix which rows are returned.
   */
  @Override
  public List<PhaseLockApps> getAppsWithLimit( final int limit ) {
    final String _sql = "SELECT * FROM phase_lock_apps LIMIT ? " ;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire( _sql, 1 );
    int _argIndex = 1;
    _statement.bindLong( _argIndex, limit );
    database.assertNotSuspendingTransaction();
    final Cursor _cursor =
        DBUtil.query( database, _statement, false, null );
    try {
      final int _cursorIndexOfId =
          CursorUtil.getColumnIndexOrThrow( _cursor, "id" );
      final int _cursorIndexOfMAppPackageName = CursorUtil
          .getColumnIndexOrThrow( _cursor, "package_name" );
      final int _cursorIndexOfMPhase =
          CursorUtil.getColumnIndexOrThrow( _cursor, "phase_number" );
      final int _cursorIndexOfMExtraField1 = CursorUtil
          .getColumnIndexOrThrow( _cursor, "extra_field_one" );
      // Sized from the row count so the list does not grow while it fills.
      final List<PhaseLockApps> _result =
          new ArrayList<PhaseLockApps>( _cursor.getCount() );
      while ( _cursor.moveToNext() ) {
        final PhaseLockApps _item;
        _item = new PhaseLockApps();
        final long _tmpMId;
        _tmpMId = _cursor.getLong( _cursorIndexOfId );
        _item.setMId( _tmpMId );
        final String _tmpMAppPackageName;
        _tmpMAppPackageName =
            _cursor.isNull( _cursorIndexOfMAppPackageName ) ? null : _cursor.getString( _cursorIndexOfMAppPackageName );
        _item.setMAppPackageName( _tmpMAppPackageName );
        final int _tmpMPhase;
        _tmpMPhase = _cursor.getInt( _cursorIndexOfMPhase );
        _item.setMPhase( _tmpMPhase );
        final String _tmpMExtraField1;
        _tmpMExtraField1 =
            _cursor.isNull( _cursorIndexOfMExtraField1 ) ? null : _cursor.getString( _cursorIndexOfMExtraField1 );
        _item.setMExtraField1( _tmpMExtraField1 );
        _result.add( _item );
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every app whose phase_number equals phase exactly; if none match, the list is empty.
   */
  @Override
  public List<PhaseLockApps> getAppsByPhase( final int phase ) {
    final String _sql = "SELECT * FROM phase_lock_apps WHERE phase_number=?" ;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire( _sql, 1 );
    int _argIndex = 1;
    _statement.bindLong( _argIndex, phase );
    database.assertNotSuspendingTransaction();
    final Cursor _cursor =
        DBUtil.query( database, _statement, false, null );
    try {
      final int _cursorIndexOfId =
          CursorUtil.getColumnIndexOrThrow( _cursor, "id" );
      final int _cursorIndexOfMAppPackageName = CursorUtil
          .getColumnIndexOrThrow( _cursor, "package_name" );
      final int _cursorIndexOfMPhase =
          CursorUtil.getColumnIndexOrThrow( _cursor, "phase_number" );
      final int _cursorIndexOfMExtraField1 = CursorUtil
          .getColumnIndexOrThrow( _cursor, "extra_field_one" );
      final List<PhaseLockApps> _result =
          new ArrayList<PhaseLockApps>( _cursor.getCount() );
      while ( _cursor.moveToNext() ) {
        final PhaseLockApps _item;
        _item = new PhaseLockApps();
        final long _tmpMId;
        _tmpMId = _cursor.getLong( _cursorIndexOfId );
        _item.setMId( _tmpMId );
        final String _tmpMAppPackageName;
        _tmpMAppPackageName =
            _cursor.isNull( _cursorIndexOfMAppPackageName ) ? null : _cursor.getString( _cursorIndexOfMAppPackageName );
        _item.setMAppPackageName( _tmpMAppPackageName );
        final int _tmpMPhase;
        _tmpMPhase = _cursor.getInt( _cursorIndexOfMPhase );
        _item.setMPhase( _tmpMPhase );
        final String _tmpMExtraField1;
        _tmpMExtraField1 =
            _cursor.isNull( _cursorIndexOfMExtraField1 ) ? null : _cursor.getString( _cursorIndexOfMExtraField1 );
        _item.setMExtraField1( _tmpMExtraField1 );
        _result.add( _item );
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * A null argument binds SQL NULL, which package_name=? never matches, so null always gives a
   * null result; if several rows share a name, LIMIT 1 keeps one of them in no fixed order.
   */
  @Override
  public PhaseLockApps getAppByPackageName( final String packageName ) {
    final String _sql = "SELECT * FROM phase_lock_apps WHERE package_name=? LIMIT 1" ;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire( _sql, 1 );
    int _argIndex = 1;
    if ( packageName == null ) {
      _statement.bindNull( _argIndex );
    } else {
      _statement.bindString( _argIndex, packageName );
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor =
        DBUtil.query( database, _statement, false, null );
    try {
      final int _cursorIndexOfId =
          CursorUtil.getColumnIndexOrThrow( _cursor, "id" );
      final int _cursorIndexOfMAppPackageName = CursorUtil
          .getColumnIndexOrThrow( _cursor, "package_name" );
      final int _cursorIndexOfMPhase =
          CursorUtil.getColumnIndexOrThrow( _cursor, "phase_number" );
      final int _cursorIndexOfMExtraField1 = CursorUtil
          .getColumnIndexOrThrow( _cursor, "extra_field_one" );
      final PhaseLockApps _result;
      // moveToFirst fails only on an empty cursor, which is the one path to a null result.
      if ( _cursor.moveToFirst() ) {
        _result = new PhaseLockApps();
        final long _tmpMId;
        _tmpMId = _cursor.getLong( _cursorIndexOfId );
        _result.setMId( _tmpMId );
        final String _tmpMAppPackageName;
        _tmpMAppPackageName =
            _cursor.isNull( _cursorIndexOfMAppPackageName ) ? null : _cursor.getString( _cursorIndexOfMAppPackageName );
        _result.setMAppPackageName( _tmpMAppPackageName );
        final int _tmpMPhase;
        _tmpMPhase = _cursor.getInt( _cursorIndexOfMPhase );
        _result.setMPhase( _tmpMPhase );
        final String _tmpMExtraField1;
        _tmpMExtraField1 =
            _cursor.isNull( _cursorIndexOfMExtraField1 ) ? null : _cursor.getString( _cursorIndexOfMExtraField1 );
        _result.setMExtraField1( _tmpMExtraField1 );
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
   * Empty since every column is a long, int or String that is read and bound directly, so no type
   * converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
