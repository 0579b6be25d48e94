/*
 * Holds one message meant for the user, with its sender, timestamps and display flags. A message
 * is filled in one field at a time or copied from a MessageNode through Builder.setMsgNode. The
 * fields are public JVM fields, and every accessor below reads or writes that same storage.
 * Builder keeps a single instance, and createMessage returns that exact object.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models

import java.util.UUID

class Message {
    /**
     * Starts as an empty string, not null. setMsgNode replaces it with a random UUID, so a message
     * it fills always has a non-empty id.
     */
    @JvmField var mId: String? = ""
    @JvmField var mContent: String? = null
    @JvmField var mSenderId: String? = null
    @JvmField var mSenderName: String? = null
    @JvmField var mSentAt: String? = null
    @JvmField var mSeenAt: String? = null
    @JvmField var mAck = false
    /**
     * Both ids use -1 for "unset". setMsgNode copies scheduleId but never writes mJobId, so mJobId
     * stays -1 until jobId is assigned.
     */
    @JvmField var mSchedulerId: Long = -1
    @JvmField var mJobId: Long = -1
    /**
     * The initial -1 equals Type.OTHER, so a message whose type is never set reads as OTHER.
     */
    @JvmField var mType = -1
    @JvmField var showPayNow = false
    @JvmField var showAsOngoing: Boolean = false
    @JvmField var keepRinging: Boolean = false
    @JvmField var showAsMessage: Boolean = false
    @JvmField var avoidAnalytic: Boolean = false

    /**
     * Integer codes for mType, read and written through the type property. They are plain
     * constants, so the property also accepts any other int.
     */
    interface Type {
        companion object {
            const val PUSH_MESSAGE = 1
            const val SCHEDULED_MESSAGE = 2
            const val GOOGLE_POLICY_MESSAGE = 3
            const val OTHER = -1
        }
    }

    fun ack(): Boolean {
        return mAck
    }

    internal fun avoidAnalytic(): Boolean {
        return avoidAnalytic
    }

    fun content(): String? {
        return mContent
    }

    internal var jobId: Long
        get() = mJobId
        set(value) {
            mJobId = value
        }

    internal var schedulerId: Long
        get() = mSchedulerId
        set(value) {
            mSchedulerId = value
        }

    internal var type: Int
        get() = mType
        set(value) {
            mType = value
        }

    fun id(): String? {
        return mId
    }

    internal var isShowAsOngoing: Boolean
        get() = showAsOngoing
        set(value) {
            showAsOngoing = value
        }

    internal var isShowPayNow: Boolean
        get() = showPayNow
        set(value) {
            showPayNow = value
        }

    internal fun keepRinging(): Boolean {
        return keepRinging
    }

    fun seenAt(): String? {
        return mSeenAt
    }

    fun senderId(): String? {
        return mSenderId
    }

    fun senderName(): String? {
        return mSenderName
    }

    fun sentAt(): String? {
        return mSentAt
    }

    internal fun setAck(mAck: Boolean) {
        this.mAck = mAck
    }

    internal fun setAvoidAnalytic(avoidAnalytic: Boolean) {
        this.avoidAnalytic = avoidAnalytic
    }

    internal fun setContent(mContent: String?) {
        this.mContent = mContent
    }

    fun setId(id: String) {
        mId = id
    }

    internal fun setKeepRinging(keepRinging: Boolean) {
        this.keepRinging = keepRinging
    }

    internal fun setSeenAt(mSeenAt: String?) {
        this.mSeenAt = mSeenAt
    }

    internal fun setSenderId(mSenderId: String?) {
        this.mSenderId = mSenderId
    }

    internal fun setSenderName(mSenderName: String?) {
        this.mSenderName = mSenderName
    }

    internal fun setSentAt(mSentAt: String?) {
        this.mSentAt = mSentAt
    }

    internal fun setShowAsMessage(showAsMessage: Boolean) {
        this.showAsMessage = showAsMessage
    }

    internal fun showAsMessage(): Boolean {
        return showAsMessage
    }

    override fun toString(): String {
        return "Message(mId='$mId', mContent=$mContent, mSenderId=$mSenderId, mSenderName=$mSenderName, mSentAt=$mSentAt, mSeenAt=$mSeenAt, mAck=$mAck, mSchedulerId=$mSchedulerId, mJobId=$mJobId, mType=$mType, showPayNow=$showPayNow, showAsOngoing=$showAsOngoing, keepRinging=$keepRinging, showAsMessage=$showAsMessage, avoidAnalytic=$avoidAnalytic)"
    }


    /**
     * Wraps one Message created with the builder. Each call mutates that same instance, so calling
     * setMsgNode twice overwrites the fields and assigns a new id.
     */
    class Builder {
        private val mMessage: Message = Message()

        internal fun setMsgNode(msg: MessageNode): Builder {
            // A new random UUID is made on each call; the id is not taken from msg.
            mMessage.setId(UUID.randomUUID().toString())
            mMessage.setContent(msg.body)
            mMessage.setSenderId(msg.sender?.id)
            // A null sender gives a null id and name. capitalize upper-cases only the first
            // character, e.g. "alice" becomes "Alice".
            mMessage.setSenderName(msg.sender?.name?.capitalize())
            mMessage.setSentAt(msg.sentAt)
            mMessage.setKeepRinging(msg.keepRinging)
            mMessage.setShowAsMessage(msg.showAsMessage)
            mMessage.schedulerId = msg.scheduleId
            mMessage.isShowPayNow = msg.showPayNow
            // Ongoing display is the inverse of dismiss: dismiss=true gives isShowAsOngoing=false.
            mMessage.isShowAsOngoing = !msg.dismiss
            mMessage.setAvoidAnalytic(msg.avoidAnalytics)
            return this
        }

        /**
         * Returns the builder's own instance, so a later setMsgNode on the same builder also
         * changes a message already handed out.
         */
        fun createMessage(): Message {
            return mMessage
        }

    }
}
