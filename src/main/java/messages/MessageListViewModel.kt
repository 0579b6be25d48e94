/*
 * Exposes the message table's LiveData from the Nuovo database, resolved once at creation. If the
 * database or DAO is missing then, getMessages returns null for the view model's lifetime; a null
 * application throws.
 */
package messages

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.internal.models.Message

internal class MessageListViewModel(application: Application?) : AndroidViewModel(application!!) {

    private val messages: LiveData<List<Message>>?

    init {
        val database = Nuovo.instance().database()
        val messageDao = database?.messageDao()
        messages = if (database != null && messageDao != null) {
            messageDao.getMessagesLiveData()
        } else {
            null
        }
    }


    fun getMessages(): LiveData<List<Message>>? {
        return messages
    }
}
