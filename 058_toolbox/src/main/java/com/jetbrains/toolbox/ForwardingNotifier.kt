package com.jetbrains.toolbox

/**
 * Forwards log messages to the message events of the given [ChannelHolder].
 */
class ForwardingNotifier(private val delegate: ChannelHolder) : Logger {

    override fun logInfo(message: String) {
        delegate.messageEvents.emit(message)
    }

    override fun logDebug(message: String) {
        delegate.messageEvents.emit(message)
    }

    override fun reportSize(size: Long) {}

    override fun handleEvent(event: UpdateResultListener) {}
}
