/*
 * Reads and writes rows of the phase_lock_analytics table through Room, mapping each row to a
 * PhaseLockAnalytics with an id, a phase unique id, a date-time and a status. The insert and
 * delete statements are built once in the constructor and shared by later calls, while each query
 * acquires a pooled RoomSQLiteQuery for that call alone. Every write runs inside its own
 * transaction, which commits only after the statement has run. Every read closes its cursor and
 * releases its query in a finally block. Each data method runs synchronously on the calling
 * thread.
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

import com.fenvelia.mobilock.nuovo.sdk.internal.models.PhaseLockAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements PhaseLockAnalyticsDao with fixed SQL strings and manual cursor mapping, so the table
 * and column names in these strings must match the table's schema; each read throws on a missing
 * column.
 */
@SuppressWarnings( "unchecked" )
public final class PhaseLockAnalyticsDaoImpl implements PhaseLockAnalyticsDao {
  /**
   * Database shared by every statement and query here; its transactions wrap each write.
   */
  private final RoomDatabase database;

  /**
   * Built once and reused for every insert; its SQL comes from createQuery and each item is filled
   * in through bind.
   */
  private final EntityInsertionAdapter<PhaseLockAnalytics> insertionAdapter;

  /**
   * Shared compiled DELETE by id; each acquire is paired with a release so the next call can reuse
   * it.
   */
  private final SharedSQLiteStatement deleteByIdStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  public PhaseLockAnalyticsDaoImpl( RoomDatabase database ) {
    this.database = database;
    this.insertionAdapter =
        new EntityInsertionAdapter<PhaseLockAnalytics>( database ) {
          @Override
          public String createQuery() {
            // The id is bound as given rather than left for SQLite to assign, so an insert whose
            // id is already in the table replaces that whole row instead of adding one.
            return "INSERT OR REPLACE INTO `phase_lock_analytics` (`id`,`phase_unique_id`,`date_time`,`status`) VALUES (?,?,?,?)" ;
          }

          @Override
          public void bind( SupportSQLiteStatement stmt,
              PhaseLockAnalytics value ) {
            // Placeholders are numbered from 1 in the column order of the INSERT, so reordering
            // the columns there means reordering these binds.
            stmt.bindLong( 1, value.getMId() );
            // A null phase id is stored as SQL NULL, and no equality lookup in this class can
            // match such a row later.
            if ( value.getMPhaseUniqueId() == null ) {
              stmt.bindNull( 2 );
            } else {
              stmt.bindString( 2, value.getMPhaseUniqueId() );
            }
            stmt.bindLong( 3, value.getMDateTime() );
            stmt.bindLong( 4, value.getMStatus() );
          }
        };
    this.deleteByIdStatement = new SharedSQLiteStatement( database ) {
      @Override
      public String createQuery() {
        return "DELETE FROM phase_lock_analytics WHERE id=?" ;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement( database ) {
      @Override
      public String createQuery() {
        return "DELETE FROM phase_lock_analytics" ;
      }
    };
  }

  /**
   * Writes one row in its own transaction; if the adapter throws, endTransaction runs without the
   * success mark and the write is rolled back.
   */
  @Override
  public void insert( final PhaseLockAnalytics phaseLockAnalytic ) {
    // Room's guard against calling this blocking method from within a suspending transaction.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      insertionAdapter.insert( phaseLockAnalytic );
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * An id with no matching row deletes nothing and raises no error.
   */
  @Override
  public void deleteById( final long id ) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement stmt = deleteByIdStatement.acquire();
    // The argument is bound before the transaction opens; the acquired statement stays with this
    // call until it is released.
    stmt.bindLong( 1, id );
    database.beginTransaction();
    try {
      stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      // Release comes after endTransaction, so the statement goes back for reuse only once the
      // delete has committed or rolled back; without it, later calls would not get the cached
      // statement back.
      deleteByIdStatement.release( stmt );
    }
  }

  /**
   * Returns every row, in no order the query fixes, as a new list that is empty rather than null
   * when the table has no rows.
   */
  @Override
  public List<PhaseLockAnalytics> getAll() {
    final String _sql = "SELECT * FROM phase_lock_analytics " ;
    // Pooled query with zero bind arguments; it has to be released after the cursor is done, which
    // the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire( _sql, 0 );
    database.assertNotSuspendingTransaction();
    // No cancellation signal is passed, so the query runs to completion on this thread.
    final Cursor _cursor =
        DBUtil.query( database, _statement, false, null );
    try {
      // Column positions are looked up once by name before the loop; a missing column throws here
      // instead of reading the wrong field.
      final int _cursorIndexOfId =
          CursorUtil.getColumnIndexOrThrow( _cursor, "id" );
      final int _cursorIndexOfMPhaseUniqueId = CursorUtil
          .getColumnIndexOrThrow( _cursor, "phase_unique_id" );
      final int _cursorIndexOfMDateTime =
          CursorUtil.getColumnIndexOrThrow( _cursor, "date_time" );
      final int _cursorIndexOfMStatus =
          CursorUtil.getColumnIndexOrThrow( _cursor, "status" );
      // Sized from the cursor's row count so the list does not grow while it fills.
      final List<PhaseLockAnalytics> _result =
          new ArrayList<PhaseLockAnalytics>( _cursor.getCount() );
      while ( _cursor.moveToNext() ) {
        final String _tmpMPhaseUniqueId;
        // A NULL phase id column maps back to a Java null.
        _tmpMPhaseUniqueId =
            _cursor.isNull( _cursorIndexOfMPhaseUniqueId ) ? null : _cursor.getString( _cursorIndexOfMPhaseUniqueId );
        final long _tmpMDateTime;
        _tmpMDateTime = _cursor.getLong( _cursorIndexOfMDateTime );
        final int _tmpMStatus;
        _tmpMStatus = _cursor.getInt( _cursorIndexOfMStatus );
        // The constructor takes only the three data columns, so the id is read and set afterwards;
        // without setMId each item would lack its stored id.
        final PhaseLockAnalytics _item =
            new PhaseLockAnalytics( _tmpMPhaseUniqueId, _tmpMDateTime,
                _tmpMStatus );
        final long _tmpMId;
        _tmpMId = _cursor.getLong( _cursorIndexOfId );
        _item.setMId( _tmpMId );
        _result.add( _item );
      }
      return _result;
    } finally {
      // Runs on both return and exception, so neither the cursor nor the pooled query is left open
      // when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up one row by phase id; with no ORDER BY, the query does not fix which of several
   * matching rows comes back, unlike getLastByUniqueId.
   */
  @Override
  public PhaseLockAnalytics getByUniqueId( final String phaseUniqueId ) {
    final String _sql = "SELECT * FROM phase_lock_analytics WHERE phase_unique_id = ? LIMIT 1" ;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire( _sql, 1 );
    int _argIndex = 1;
    if ( phaseUniqueId == null ) {
      _statement.bindNull( _argIndex );
    } else {
      _statement.bindString( _argIndex, phaseUniqueId );
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor =
        DBUtil.query( database, _statement, false, null );
    try {
      final int _cursorIndexOfId =
          CursorUtil.getColumnIndexOrThrow( _cursor, "id" );
      final int _cursorIndexOfMPhaseUniqueId = CursorUtil
          .getColumnIndexOrThrow( _cursor, "phase_unique_id" );
      final int _cursorIndexOfMDateTime =
          CursorUtil.getColumnIndexOrThrow( _cursor, "date_time" );
      final int _cursorIndexOfMStatus =
          CursorUtil.getColumnIndexOrThrow( _cursor, "status" );
      final PhaseLockAnalytics _result;
      // moveToFirst is false only on an empty cursor, which is the one path to a null result.
      if ( _cursor.moveToFirst() ) {
        final String _tmpMPhaseUniqueId;
        _tmpMPhaseUniqueId =
            _cursor.isNull( _cursorIndexOfMPhaseUniqueId ) ? null : _cursor.getString( _cursorIndexOfMPhaseUniqueId );
        final long _tmpMDateTime;
        _tmpMDateTime = _cursor.getLong( _cursorIndexOfMDateTime );
        final int _tmpMStatus;
        _tmpMStatus = _cursor.getInt( _cursorIndexOfMStatus );
        _result =
            new PhaseLockAnalytics( _tmpMPhaseUniqueId, _tmpMDateTime,
                _tmpMStatus );
        final long _tmpMId;
        _tmpMId = _cursor.getLong( _cursorIndexOfId );
        _result.setMId( _tmpMId );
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
   * Returns the matching row with the highest id, or null. A null phase id matches nothing, as in
   * getByUniqueId.
   */
  @Override
  public PhaseLockAnalytics getLastByUniqueId( final String phaseUniqueId ) {
    // Sorting by id descending makes the largest id win; because insert binds ids as given, that
    // is the largest id and not necessarily the most recent write.
    final String _sql = "SELECT * FROM phase_lock_analytics WHERE phase_unique_id = ? ORDER BY id DESC LIMIT 1" ;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire( _sql, 1 );
    int _argIndex = 1;
    if ( phaseUniqueId == null ) {
      _statement.bindNull( _argIndex );
    } else {
      _statement.bindString( _argIndex, phaseUniqueId );
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor =
        DBUtil.query( database, _statement, false, null );
    try {
      final int _cursorIndexOfId =
          CursorUtil.getColumnIndexOrThrow( _cursor, "id" );
      final int _cursorIndexOfMPhaseUniqueId = CursorUtil
          .getColumnIndexOrThrow( _cursor, "phase_unique_id" );
      final int _cursorIndexOfMDateTime =
          CursorUtil.getColumnIndexOrThrow( _cursor, "date_time" );
      final int _cursorIndexOfMStatus =
          CursorUtil.getColumnIndexOrThrow( _cursor, "status" );
      final PhaseLockAnalytics _result;
      if ( _cursor.moveToFirst() ) {
        final String _tmpMPhaseUniqueId;
        _tmpMPhaseUniqueId =
            _cursor.isNull( _cursorIndexOfMPhaseUniqueId ) ? null : _cursor.getString( _cursorIndexOfMPhaseUniqueId );
        final long _tmpMDateTime;
        _tmpMDateTime = _cursor.getLong( _cursorIndexOfMDateTime );
        final int _tmpMStatus;
        _tmpMStatus = _cursor.getInt( _cursorIndexOfMStatus );
        _result =
            new PhaseLockAnalytics( _tmpMPhaseUniqueId, _tmpMDateTime,
                _tmpMStatus );
        final long _tmpMId;
        _tmpMId = _cursor.getLong( _cursorIndexOfId );
        _result.setMId( _tmpMId );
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
   * Reads the row with the highest id from the whole table, and returns null when the table is
   * empty.
   */
  @Override
  public PhaseLockAnalytics getLastItem() {
    // Example: with ids 3, 7 and 5 in the table, the descending sort and LIMIT 1 read only the row
    // with id 7.
    final String _sql = "SELECT * FROM phase_lock_analytics ORDER BY id DESC LIMIT 1" ;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire( _sql, 0 );
    database.assertNotSuspendingTransaction();
    final Cursor _cursor =
        DBUtil.query( database, _statement, false, null );
    try {
      final int _cursorIndexOfId =
          CursorUtil.getColumnIndexOrThrow( _cursor, "id" );
      final int _cursorIndexOfMPhaseUniqueId = CursorUtil
          .getColumnIndexOrThrow( _cursor, "phase_unique_id" );
      final int _cursorIndexOfMDateTime =
          CursorUtil.getColumnIndexOrThrow( _cursor, "date_time" );
      final int _cursorIndexOfMStatus =
          CursorUtil.getColumnIndexOrThrow( _cursor, "status" );
      final PhaseLockAnalytics _result;
      if ( _cursor.moveToFirst() ) {
        final String _tmpMPhaseUniqueId;
        _tmpMPhaseUniqueId =
            _cursor.isNull( _cursorIndexOfMPhaseUniqueId ) ? null : _cursor.getString( _cursorIndexOfMPhaseUniqueId );
        final long _tmpMDateTime;
        _tmpMDateTime = _cursor.getLong( _cursorIndexOfMDateTime );
        final int _tmpMStatus;
        _tmpMStatus = _cursor.getInt( _cursorIndexOfMStatus );
        _result =
            new PhaseLockAnalytics( _tmpMPhaseUniqueId, _tmpMDateTime,
                _tmpMStatus );
        final long _tmpMId;
        _tmpMId = _cursor.getLong( _cursorIndexOfId );
        _result.setMId( _tmpMId );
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
   * Empties the table with one statement inside a transaction; on an empty table it deletes
   * nothing and still commits.
   */
  @Override
  public void deleteAll() {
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
   * Empty because every column maps to a long, int or String that is bound and read directly, so
   * no type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
