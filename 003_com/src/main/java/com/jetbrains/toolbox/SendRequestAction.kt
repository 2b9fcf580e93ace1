/*
 * Invoked with a task, this adds a list item built from the session's name and channel id.
 */
package com.jetbrains.toolbox

internal class SendRequestAction(private val session: InstalledApp) : (Task) -> Unit {
    override fun invoke(task: Task) {
        task.addListItem(session.getName(), session.getChannelId())
    }
}
