/*
 * Declares the storage operations for Message records: paged, full and single-id reads as RxJava
 * Maybe values, a LiveData list, two Observable list streams, and a count, an insert and deletes
 * that return directly.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import androidx.lifecycle.LiveData;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.Message;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import java.util.List;

public interface MessageDao {

    Maybe<List<Message>> getMessagesPage(int page);

    Maybe<List<Message>> getAllMessages();

    Maybe<Message> getMessage(String messageId);

    LiveData<List<Message>> getMessagesLiveData();

    int getCount();

    void insertMessage(Message message);

    void deleteMessage(String messageId);

    void deleteAllMessages();

    Observable<List<Message>> observeMessages();

    Observable<List<Message>> observeMessageList();
}
