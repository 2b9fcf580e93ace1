/*
 * Reports a success flag and message to the user; only on success does it also show the window and
 * refresh the remote feed.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.feed.RemoteApplications
import com.jetbrains.toolbox.demo.ToolboxWindow

suspend fun toolboxServices9(
    it: Pair<Boolean, String>,
    notifications: Notifications,
    window: ToolboxWindow,
    remotes: RemoteApplications,
) {
    // The flag picks the branch; the message text is shown in both branches.
    val (isSuccess, message) = it
    if (isSuccess) {
        notifications.showInfoMessage(message)
        window.show()
        remotes.updateRemoteFeed()
    } else {
        notifications.showErrorMessage(message)
    }
}
