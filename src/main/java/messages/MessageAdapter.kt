/*
 * Binds messages to RecyclerView rows inflated from message_item, each showing HTML-rendered
 * content, the sender name and a relative send time. Data arrives through setMessages, which
 * replaces the whole list and redraws every row; until then the item count is zero. Each row's
 * reference time depends on the message's scheduler id and type.
 */
package messages

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenvelia.mobilock.nuovo.sdk.R
import com.fenvelia.mobilock.nuovo.sdk.internal.models.Message
import com.fenvelia.mobilock.nuovo.sdk.internal.ui.widgets.RelativeTimeTextView

internal class MessageAdapter(context: Context) : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    private var messages: List<Message>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        // attachToRoot is false because RecyclerView attaches item views itself.
        val itemView = inflater.inflate(R.layout.message_item, parent, false)
        return MessageViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return messages?.size ?: 0
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val messages = messages

        if (messages != null) {
            val message = messages[position]
            // Content is parsed as HTML, so its tags render as styled text rather than literal
            // markup.
            holder.content.text = Html.fromHtml(message.mContent)
            holder.sender.text = message.mSenderName


            // A null mSentAt makes !! throw here, before the branch below sets the final reference
            // time.
            holder.sentAt.setReferenceTime(message.mSentAt?.toLong()?.times(1000)!!)

            // Only unscheduled messages that are neither scheduled nor Google policy messages get
            // seconds multiplied to milliseconds, e.g. 1700 becomes 1700000; all others are passed
            // as stored.
            if(message.schedulerId == -1L && message.type != Message.Type.SCHEDULED_MESSAGE && message.type != Message.Type.GOOGLE_POLICY_MESSAGE) {
                // Timestamp is in seconds here
                holder.sentAt.setReferenceTime(message.sentAt()?.toLong()?.times(1000)!!)
            } else {
                holder.sentAt.setReferenceTime(message.sentAt()?.toLong()!!)
            }
        } else {
            // Covers the case of data not being ready yet.
            holder.content.setText(R.string.nuovo_no_messages)
        }

    }

    fun setMessages(messages: List<Message>?) {
        // notifyDataSetChanged rebinds all rows; passing null drops the count to zero, so no row
        // is shown.
        this.messages = messages
        notifyDataSetChanged()
    }

    internal inner class MessageViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val content: TextView
        val sender: TextView
        val sentAt: RelativeTimeTextView

        init {
            // Views are looked up once per holder, so rebinding reuses them without further
            // searches.
            content = itemView.findViewById<TextView>(R.id.content)
            sender = itemView.findViewById<TextView>(R.id.sender)
            sentAt = itemView.findViewById<RelativeTimeTextView>(R.id.sent_at)
        }
    }
}
