/*
 * Sends each posted message, error or not, to the EventHub's message sink after shortening it with
 * a shared StringTruncator; callback and delay are ignored.
 */
package com.jetbrains.toolbox

class ForwardingNotifier(private val target: EventHub): Environment {

    override fun setCallback(callback: ProgressSnapshot) {}
    override fun setDelay(delay: Long) {}
    override fun post(s: String) {
        target.messageSink().send(truncator.truncate(s))
    }
    override fun postError(s: String) {
        target.messageSink().send(truncator.truncate(s))
    }

    companion object {

        val truncator = StringTruncator()
    }

}
