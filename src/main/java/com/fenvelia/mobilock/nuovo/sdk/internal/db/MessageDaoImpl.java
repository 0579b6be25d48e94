/*
 * Stores and reads Message rows in the SQLite table messages through Room, covering a single
 * upsert, deleting one row or all rows, a count of unseen rows, and several list and single-row
 * reads. The constructor builds an insertion adapter and shared statements once, all tied to the
 * given RoomDatabase; the write methods acquire one of these, run it inside a transaction and
 * release it afterwards. Apart from getCount, which queries at once on the calling thread, the
 * reads bind their arguments when called and defer the query until the returned Maybe, Observable
 * or LiveData is subscribed or observed. The Observable and LiveData reads run their query again
 * whenever Room reports a change to the messages table.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.Message;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements MessageDao on top of a single RoomDatabase, and shares the row-to-Message mapping
 * logic across its read methods.
 */
@SuppressWarnings("unchecked")
public final class MessageDaoImpl implements MessageDao {
    /**
     * The database that every statement and query here is compiled against; its transaction
     * methods drive the writes, and its invalidation tracker drives the observable reads.
     */
    private final RoomDatabase database;

    /**
     * Upserts one Message per call; because the SQL uses INSERT OR REPLACE, SQLite deletes any
     * existing row that conflicts on a unique or primary key and writes the new row in its place,
     * instead of failing.
     */
    private final EntityInsertionAdapter<Message> __insertionAdapterOfMessage;

    /**
     * Reusable DELETE with no arguments, acquired and released by deleteAllMessages.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    /**
     * Reusable UPDATE statement whose single placeholder takes the new seen_at value.
     */
    private final SharedSQLiteStatement markSeenStatement;

    /**
     * Reusable DELETE whose single placeholder is bound to the message id on each call.
     */
    private final SharedSQLiteStatement deleteMessageStatement;

    /**
     * Only wraps the SQL in statement objects here; SharedSQLiteStatement asks for the SQL text
     * and compiles it when a statement is first acquired, so building the DAO does not touch the
     * database.
     */
    public MessageDaoImpl(RoomDatabase database) {
        this.database = database;
        this.__insertionAdapterOfMessage = new EntityInsertionAdapter<Message>(database) {
            @Override
            public String createQuery() {
                // The ten placeholders follow the column list in order, so bind must use index 1
                // for id through index 10 for message_type; adding a column means changing both
                // this string and bind together.
                return "INSERT OR REPLACE INTO `messages` (`id`,`content`,`sender_id`,`sender_name`,`sent_at`,`seen_at`,`ack`,`schedule_id`,`job_id`,`message_type`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Message value) {
                if (value.mId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.mId);
                }
                if (value.mContent == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.mContent);
                }
                if (value.mSenderId == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.mSenderId);
                }
                if (value.mSenderName == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.mSenderName);
                }
                if (value.mSentAt == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.mSentAt);
                }
                if (value.mSeenAt == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.mSeenAt);
                }
                final int _tmp;
                // SQLite has no boolean type, so ack is stored as 1 for true and 0 for false; the
                // read paths turn any nonzero value back into true.
                _tmp = value.mAck ? 1 : 0;
                stmt.bindLong(7, _tmp);
                stmt.bindLong(8, value.mSchedulerId);
                stmt.bindLong(9, value.mJobId);
                stmt.bindLong(10, value.mType);
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM messages";
                return _query;
            }
        };
        this.markSeenStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE messages SET seen_at = ? WHERE seen_at = null";
                return _query;
            }
        };
        this.deleteMessageStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM messages WHERE id = ?";
                return _query;
            }
        };
    }

    /**
     * Returns an empty list because every column maps straight to a String, long or int, so this
     * DAO needs no TypeConverter classes.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }


    @Override
    public void insertMessage(Message message) {
        // Throws if a suspending transaction is active on this thread, because this blocking
        // insert would otherwise run outside that transaction.
        database.assertNotSuspendingTransaction();
        // The insert happens inside a transaction; if insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls the change back.
        database.beginTransaction();
        try {
            __insertionAdapterOfMessage.insert(message);
            database.setTransactionSuccessful();
        } finally {
            // Runs in finally so that the transaction is closed on both the success path and the
            // failure path; leaving it open would block later writers.
            database.endTransaction();
        }
    }

    @Override
    public Maybe<Message> getMessage(String messageId) {
        // Looks up a single row by id; the statement is acquired from Room's query pool and its
        // argument is bound now, when the method is called, not at subscription.
        final String _sql = "SELECT * FROM messages WHERE id=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // A null id is bound as SQL NULL, and "id = NULL" matches no row, so the Maybe completes
        // without a value.
        if (messageId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, messageId);
        }
        // Maybe.fromCallable runs the query on the subscribing thread each time the Maybe is
        // subscribed, reusing the same bound statement; a null return completes the Maybe empty
        // instead of signalling an error.
        return Maybe.fromCallable(new Callable<Message>() {
            @Override
            public Message call() throws Exception {
                // The false argument asks DBUtil not to copy the cursor into memory, and null
                // passes no cancellation signal, so the query runs to completion.
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // Column positions are looked up by name once per query, so the order of
                    // columns in the table does not matter; a missing column makes
                    // getColumnIndexOrThrow throw, which reaches the subscriber as an error.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
                    final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
                    final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_name");
                    final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_at");
                    final int _cursorIndexOfSeenAt = CursorUtil.getColumnIndexOrThrow(_cursor, "seen_at");
                    final int _cursorIndexOfAck = CursorUtil.getColumnIndexOrThrow(_cursor, "ack");
                    final int _cursorIndexOfSchedulerId = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_id");
                    final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job_id");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "message_type");
                    final Message _result;
                    // Only the first row is mapped; if several rows were to share the id, the rest
                    // would be ignored.
                    if (_cursor.moveToFirst()) {
                        _result = new Message();
                        // Each nullable text column is read only after an isNull check, so a
                        // stored NULL becomes a null field rather than whatever getString would
                        // return.
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _result.mId = null;
                        } else {
                            _result.mId = _cursor.getString(_cursorIndexOfId);
                        }
                        if (_cursor.isNull(_cursorIndexOfContent)) {
                            _result.mContent = null;
                        } else {
                            _result.mContent = _cursor.getString(_cursorIndexOfContent);
                        }
                        if (_cursor.isNull(_cursorIndexOfSenderId)) {
                            _result.mSenderId = null;
                        } else {
                            _result.mSenderId = _cursor.getString(_cursorIndexOfSenderId);
                        }
                        if (_cursor.isNull(_cursorIndexOfSenderName)) {
                            _result.mSenderName = null;
                        } else {
                            _result.mSenderName = _cursor.getString(_cursorIndexOfSenderName);
                        }
                        if (_cursor.isNull(_cursorIndexOfSentAt)) {
                            _result.mSentAt = null;
                        } else {
                            _result.mSentAt = _cursor.getString(_cursorIndexOfSentAt);
                        }
                        if (_cursor.isNull(_cursorIndexOfSeenAt)) {
                            _result.mSeenAt = null;
                        } else {
                            _result.mSeenAt = _cursor.getString(_cursorIndexOfSeenAt);
                        }
                        final int _tmp;
                        // Converts the stored integer back into a boolean: 0 gives false, and 1 or
                        // any other nonzero value gives true.
                        _tmp = _cursor.getInt(_cursorIndexOfAck);
                        _result.mAck = _tmp != 0;
                        _result.mSchedulerId = _cursor.getLong(_cursorIndexOfSchedulerId);
                        _result.mJobId = _cursor.getLong(_cursorIndexOfJobId);
                        _result.mType = _cursor.getInt(_cursorIndexOfType);
                    } else {
                        // No matching row leaves the result null, and fromCallable turns that into
                        // an empty completion.
                        _result = null;
                    }
                    return _result;
                } finally {
                    // Closes the cursor whether the mapping succeeds or throws, so a failed read
                    // does not hold the cursor open.
                    _cursor.close();
                }
            }

            // Returns the pooled query to RoomSQLiteQuery's pool only when this callable is
            // garbage collected, so the bound statement stays usable for every subscription while
            // the Maybe is still reachable.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public void deleteAllMessages() {
        // Acquires the shared statement before opening the transaction and releases it in finally
        // after endTransaction, so that the next caller can reuse the compiled statement even if
        // the delete fails.
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
            // The number of affected rows returned here is not passed on to the caller, so the
            // method reports nothing even when the table was already empty.
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteAllStatement.release(_stmt);
        }
    }

    @Override
    public Observable<List<Message>> observeMessageList() {
        // Selects only rows that have a seen_at value, that is, messages already marked as seen;
        // observeMessages selects the complementary set.
        final String _sql = "SELECT * FROM messages WHERE seen_at IS NOT NULL";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // RxRoom emits the mapped list when the Observable is subscribed, and emits it again each
        // time the invalidation tracker reports a write to messages; false means the query is not
        // wrapped in a transaction.
        return RxRoom.createObservable(database, false, new String[]{"messages"}, new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
                    final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
                    final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_name");
                    final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_at");
                    final int _cursorIndexOfSeenAt = CursorUtil.getColumnIndexOrThrow(_cursor, "seen_at");
                    final int _cursorIndexOfAck = CursorUtil.getColumnIndexOrThrow(_cursor, "ack");
                    final int _cursorIndexOfSchedulerId = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_id");
                    final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job_id");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "message_type");
                    // The list is sized from the row count up front; an empty result produces an
                    // empty list, which is still emitted, rather than null.
                    final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
                    // The cursor starts before the first row, so moveToNext visits each row
                    // exactly once and stops after the last one.
                    while (_cursor.moveToNext()) {
                        final Message _item;
                        _item = new Message();
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _item.mId = null;
                        } else {
                            _item.mId = _cursor.getString(_cursorIndexOfId);
                        }
                        if (_cursor.isNull(_cursorIndexOfContent)) {
                            _item.mContent = null;
                        } else {
                            _item.mContent = _cursor.getString(_cursorIndexOfContent);
                        }
                        if (_cursor.isNull(_cursorIndexOfSenderId)) {
                            _item.mSenderId = null;
                        } else {
                            _item.mSenderId = _cursor.getString(_cursorIndexOfSenderId);
                        }
                        if (_cursor.isNull(_cursorIndexOfSenderName)) {
                            _item.mSenderName = null;
                        } else {
                            _item.mSenderName = _cursor.getString(_cursorIndexOfSenderName);
                        }
                        if (_cursor.isNull(_cursorIndexOfSentAt)) {
                            _item.mSentAt = null;
                        } else {
                            _item.mSentAt = _cursor.getString(_cursorIndexOfSentAt);
                        }
                        if (_cursor.isNull(_cursorIndexOfSeenAt)) {
                            _item.mSeenAt = null;
                        } else {
                            _item.mSeenAt = _cursor.getString(_cursorIndexOfSeenAt);
                        }
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfAck);
                        _item.mAck = _tmp != 0;
                        _item.mSchedulerId = _cursor.getLong(_cursorIndexOfSchedulerId);
                        _item.mJobId = _cursor.getLong(_cursorIndexOfJobId);
                        _item.mType = _cursor.getInt(_cursorIndexOfType);
                        _result.add(_item);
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
    public LiveData<List<Message>> getMessagesLiveData() {
        // rowid DESC returns rows in reverse insertion-rowid order, so the rows with the highest
        // rowid come first.
        final String _sql = "SELECT * FROM messages ORDER BY rowid DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The invalidation tracker's LiveData runs this callable off the main thread when the
        // LiveData becomes active, and runs it again whenever messages is written while the
        // LiveData has observers.
        return database.getInvalidationTracker().createLiveData(new String[]{"messages"}, false, new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
                    final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
                    final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_name");
                    final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_at");
                    final int _cursorIndexOfSeenAt = CursorUtil.getColumnIndexOrThrow(_cursor, "seen_at");
                    final int _cursorIndexOfAck = CursorUtil.getColumnIndexOrThrow(_cursor, "ack");
                    final int _cursorIndexOfSchedulerId = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_id");
                    final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job_id");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "message_type");
                    final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Message _item;
                        _item = new Message();
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _item.mId = null;
                        } else {
                            _item.mId = _cursor.getString(_cursorIndexOfId);
                        }
                        if (_cursor.isNull(_cursorIndexOfContent)) {
                            _item.mContent = null;
                        } else {
                            _item.mContent = _cursor.getString(_cursorIndexOfContent);
                        }
                        if (_cursor.isNull(_cursorIndexOfSenderId)) {
                            _item.mSenderId = null;
                        } else {
                            _item.mSenderId = _cursor.getString(_cursorIndexOfSenderId);
                        }
                        if (_cursor.isNull(_cursorIndexOfSenderName)) {
                            _item.mSenderName = null;
                        } else {
                            _item.mSenderName = _cursor.getString(_cursorIndexOfSenderName);
                        }
                        if (_cursor.isNull(_cursorIndexOfSentAt)) {
                            _item.mSentAt = null;
                        } else {
                            _item.mSentAt = _cursor.getString(_cursorIndexOfSentAt);
                        }
                        if (_cursor.isNull(_cursorIndexOfSeenAt)) {
                            _item.mSeenAt = null;
                        } else {
                            _item.mSeenAt = _cursor.getString(_cursorIndexOfSeenAt);
                        }
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfAck);
                        _item.mAck = _tmp != 0;
                        _item.mSchedulerId = _cursor.getLong(_cursorIndexOfSchedulerId);
                        _item.mJobId = _cursor.getLong(_cursorIndexOfJobId);
                        _item.mType = _cursor.getInt(_cursorIndexOfType);
                        _result.add(_item);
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
    public Maybe<List<Message>> getAllMessages() {
        // Same query and order as getMessagesLiveData, but run once per subscription; since the
        // list is never null, an empty table emits an empty list rather than completing empty.
        final String _sql = "SELECT * FROM messages ORDER BY rowid DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return Maybe.fromCallable(new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
                    final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
                    final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_name");
                    final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_at");
                    final int _cursorIndexOfSeenAt = CursorUtil.getColumnIndexOrThrow(_cursor, "seen_at");
                    final int _cursorIndexOfAck = CursorUtil.getColumnIndexOrThrow(_cursor, "ack");
                    final int _cursorIndexOfSchedulerId = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_id");
                    final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job_id");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "message_type");
                    // Sized from getCount so that the list does not grow while rows are added; for
                    // zero rows the list is simply empty.
                    final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Message _item;
                        _item = new Message();
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _item.mId = null;
                        } else {
                            _item.mId = _cursor.getString(_cursorIndexOfId);
                        }
                        if (_cursor.isNull(_cursorIndexOfContent)) {
                            _item.mContent = null;
                        } else {
                            _item.mContent = _cursor.getString(_cursorIndexOfContent);
                        }
                        if (_cursor.isNull(_cursorIndexOfSenderId)) {
                            _item.mSenderId = null;
                        } else {
                            _item.mSenderId = _cursor.getString(_cursorIndexOfSenderId);
                        }
                        if (_cursor.isNull(_cursorIndexOfSenderName)) {
                            _item.mSenderName = null;
                        } else {
                            _item.mSenderName = _cursor.getString(_cursorIndexOfSenderName);
                        }
                        if (_cursor.isNull(_cursorIndexOfSentAt)) {
                            _item.mSentAt = null;
                        } else {
                            _item.mSentAt = _cursor.getString(_cursorIndexOfSentAt);
                        }
                        if (_cursor.isNull(_cursorIndexOfSeenAt)) {
                            _item.mSeenAt = null;
                        } else {
                            _item.mSeenAt = _cursor.getString(_cursorIndexOfSeenAt);
                        }
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfAck);
                        _item.mAck = _tmp != 0;
                        _item.mSchedulerId = _cursor.getLong(_cursorIndexOfSchedulerId);
                        _item.mJobId = _cursor.getLong(_cursorIndexOfJobId);
                        _item.mType = _cursor.getInt(_cursorIndexOfType);
                        _result.add(_item);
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
    public void deleteMessage(String messageId) {
        // The id is bound before the transaction opens; a null id binds SQL NULL, which matches no
        // row, so nothing is deleted.
        database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = deleteMessageStatement.acquire();
        if (messageId == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, messageId);
        }
        database.beginTransaction();
        try {
            // Deletes at most the rows whose id equals the bound value; if no row matches, the
            // call still succeeds and commits.
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // Release must follow endTransaction so that the shared statement is not handed to
            // another caller while this transaction is still open.
            deleteMessageStatement.release(_stmt);
        }
    }

    @Override
    public int getCount() {
        // Counts rows with no seen_at, that is, unseen messages; for 3 rows where 1 has seen_at
        // set, it returns 2.
        final String _sql = "SELECT COUNT(*) FROM messages WHERE seen_at IS NULL";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Unlike the deferred reads, this query runs synchronously on the caller's thread, so it
        // blocks until SQLite answers.
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _result;
            // COUNT(*) yields one row even for an empty table, so the value normally comes from
            // column 0; the 0 fallback covers a cursor that returns no rows.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            // The pooled statement is released here directly, because no deferred callable holds
            // on to it.
            _statement.release();
        }
    }

    @Override
    public Maybe<List<Message>> getMessagesPage(int limit) {
        // LIMIT has no ORDER BY, so SQLite chooses which rows are returned. A limit of 20 on 5
        // rows returns 5, a limit of 0 returns an empty list, and a negative limit means no upper
        // bound in SQLite.
        final String _sql = "SELECT * FROM messages LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // The limit is bound when the method is called, so every subscription to the returned
        // Maybe uses the same limit.
        _statement.bindLong(1, limit);
        return Maybe.fromCallable(new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
                    final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
                    final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_name");
                    final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_at");
                    final int _cursorIndexOfSeenAt = CursorUtil.getColumnIndexOrThrow(_cursor, "seen_at");
                    final int _cursorIndexOfAck = CursorUtil.getColumnIndexOrThrow(_cursor, "ack");
                    final int _cursorIndexOfSchedulerId = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_id");
                    final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job_id");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "message_type");
                    final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Message _item;
                        _item = new Message();
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _item.mId = null;
                        } else {
                            _item.mId = _cursor.getString(_cursorIndexOfId);
                        }
                        if (_cursor.isNull(_cursorIndexOfContent)) {
                            _item.mContent = null;
                        } else {
                            _item.mContent = _cursor.getString(_cursorIndexOfContent);
                        }
                        if (_cursor.isNull(_cursorIndexOfSenderId)) {
                            _item.mSenderId = null;
                        } else {
                            _item.mSenderId = _cursor.getString(_cursorIndexOfSenderId);
                        }
                        if (_cursor.isNull(_cursorIndexOfSenderName)) {
                            _item.mSenderName = null;
                        } else {
                            _item.mSenderName = _cursor.getString(_cursorIndexOfSenderName);
                        }
                        if (_cursor.isNull(_cursorIndexOfSentAt)) {
                            _item.mSentAt = null;
                        } else {
                            _item.mSentAt = _cursor.getString(_cursorIndexOfSentAt);
                        }
                        if (_cursor.isNull(_cursorIndexOfSeenAt)) {
                            _item.mSeenAt = null;
                        } else {
                            _item.mSeenAt = _cursor.getString(_cursorIndexOfSeenAt);
                        }
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfAck);
                        _item.mAck = _tmp != 0;
                        _item.mSchedulerId = _cursor.getLong(_cursorIndexOfSchedulerId);
                        _item.mJobId = _cursor.getLong(_cursorIndexOfJobId);
                        _item.mType = _cursor.getInt(_cursorIndexOfType);
                        _result.add(_item);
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
    public Observable<List<Message>> observeMessages() {
        // Selects unseen messages only; because Room invalidates by table, any write to messages
        // triggers a new emission, even when the unseen set itself did not change.
        final String _sql = "SELECT * FROM messages WHERE seen_at IS NULL";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Each emission is a freshly mapped list of new Message objects, so subscribers should not
        // expect the same instances across emissions.
        return RxRoom.createObservable(database, false, new String[]{"messages"}, new Callable<List<Message>>() {
            @Override
            public List<Message> call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
                    final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
                    final int _cursorIndexOfSenderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_name");
                    final int _cursorIndexOfSentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sent_at");
                    final int _cursorIndexOfSeenAt = CursorUtil.getColumnIndexOrThrow(_cursor, "seen_at");
                    final int _cursorIndexOfAck = CursorUtil.getColumnIndexOrThrow(_cursor, "ack");
                    final int _cursorIndexOfSchedulerId = CursorUtil.getColumnIndexOrThrow(_cursor, "schedule_id");
                    final int _cursorIndexOfJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "job_id");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "message_type");
                    final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Message _item;
                        _item = new Message();
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _item.mId = null;
                        } else {
                            _item.mId = _cursor.getString(_cursorIndexOfId);
                        }
                        if (_cursor.isNull(_cursorIndexOfContent)) {
                            _item.mContent = null;
                        } else {
                            _item.mContent = _cursor.getString(_cursorIndexOfContent);
                        }
                        if (_cursor.isNull(_cursorIndexOfSenderId)) {
                            _item.mSenderId = null;
                        } else {
                            _item.mSenderId = _cursor.getString(_cursorIndexOfSenderId);
                        }
                        if (_cursor.isNull(_cursorIndexOfSenderName)) {
                            _item.mSenderName = null;
                        } else {
                            _item.mSenderName = _cursor.getString(_cursorIndexOfSenderName);
                        }
                        if (_cursor.isNull(_cursorIndexOfSentAt)) {
                            _item.mSentAt = null;
                        } else {
                            _item.mSentAt = _cursor.getString(_cursorIndexOfSentAt);
                        }
                        if (_cursor.isNull(_cursorIndexOfSeenAt)) {
                            _item.mSeenAt = null;
                        } else {
                            _item.mSeenAt = _cursor.getString(_cursorIndexOfSeenAt);
                        }
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfAck);
                        _item.mAck = _tmp != 0;
                        _item.mSchedulerId = _cursor.getLong(_cursorIndexOfSchedulerId);
                        _item.mJobId = _cursor.getLong(_cursorIndexOfJobId);
                        _item.mType = _cursor.getInt(_cursorIndexOfType);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // Same pooled-statement release as the other deferred reads, tied to garbage
            // collection of this callable.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }
}
