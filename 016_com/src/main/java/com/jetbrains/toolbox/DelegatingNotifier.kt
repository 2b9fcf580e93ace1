/*
 * Forwards info and error messages to the same sink, reached through the store's m(). It ignores
 * all progress updates.
 */
package com.jetbrains.toolbox

class DelegatingNotifier(private val delegate: AppStateStore) : Notifier{

    override fun logInfo(info: String) {
        delegate.m().a(info)
    }

    override fun logError(info: String) {
        delegate.m().a(info)
    }

    override fun setProgress(percent: Long) {
    }

    override fun setIndeterminate(status: ProgressSnapshot) {
    }
}
