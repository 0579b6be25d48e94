/*
 * Wraps a single non-null Message in a read-only property.
 */
package app.result

import com.fenvelia.mobilock.nuovo.sdk.internal.models.Message

class MessageHolder(val message: Message)
