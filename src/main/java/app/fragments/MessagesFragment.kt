/*
 * Shows the message list. onCreateView builds the RecyclerView with a linear layout and a
 * MessageAdapter, and gets a MessageListViewModel scoped to this fragment. onViewCreated then
 * observes the view model's messages with the view lifecycle owner and pushes each emitted list
 * into the adapter. Opening the screen also cancels the reminder notification.
 */
package app.fragments

import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.checkin.NotificationHelper
import com.fenvelia.mobilock.nuovo.sdk.Nuovo
import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.AppLogger
import com.fenvelia.mobilock.nuovo.sdk.internal.models.Message
import messages.MessageAdapter
import messages.MessageListViewModel

class MessagesFragment : BaseFragment() {
    @JvmField var recyclerView: RecyclerView? = null
    @JvmField internal var adapter: MessageAdapter? = null
    @JvmField internal var viewModel: MessageListViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_messages, container, false)
        recyclerView = view.findViewById(R.id.recycler_view)

        // The layout manager and the adapter both use the SDK's context, not the fragment's.
        recyclerView?.layoutManager = LinearLayoutManager(Nuovo.instance().context())
        adapter = MessageAdapter(Nuovo.instance().context())
        recyclerView?.adapter = adapter

        // The cast throws ClassCastException if Nuovo's context is any Context other than an
        // Application.
        val factory = ViewModelProvider.AndroidViewModelFactory(
            Nuovo.instance().context() as Application
        )
        viewModel = ViewModelProvider(
            this, factory
        ).get(MessageListViewModel::class.java)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AppLogger.i("Setting values to adapter")

        // Observing with viewLifecycleOwner ends updates when the view is destroyed, while the
        // view model lives on. A recreated view observes again and receives the current list.
        viewModel?.getMessages()?.observe(viewLifecycleOwner, Observer {
            updateMessages(it)
        })

        NotificationHelper.cancelReminderNotification()
    }

    /**
     * A null list is logged with a null size and is still passed to the adapter.
     */
    private fun updateMessages(messages: List<Message>?) {
        AppLogger.i("Load Messages Complete, message length %d", messages?.size)
        adapter?.setMessages(messages)
    }

    companion object {
        fun newInstance(): MessagesFragment {
            val args = Bundle()

            val fragment = MessagesFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
