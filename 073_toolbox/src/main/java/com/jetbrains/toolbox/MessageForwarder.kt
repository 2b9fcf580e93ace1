/*
 * Sends info and warning messages to delegate's stringChannel after the shared truncator shortens
 * them. Count and progress calls do nothing.
 */
package com.jetbrains.toolbox

class MessageForwarder(private val delegate: EventChannels) : ProgressNotifier {
    companion object {
        /**
         * Shared by every forwarder instance.
         */
        val truncator: MessageTruncator = MessageTruncator()
    }

    override suspend fun showInfo(message: String) {
        delegate.stringChannel.showInfo(truncator.truncate(message))
    }

    override suspend fun showWarning(message: String) {
        delegate.stringChannel.showInfo(truncator.truncate(message))
    }

    override fun setCount(count: Long) {
    }

    override fun updateProgress(progress: BuildInfo) {
    }

}
