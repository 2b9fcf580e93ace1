/*
 * Reacts to an application being uninstalled by opening the uninstall feedback from its feed
 * entry. It does this only when no other channel of the same application type remains. The feed
 * item's name and the feedback are passed to the injected openUrl callback.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandler
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.feed.UninstallFeedback
import org.tinylog.kotlin.Logger

class UninstallFeedbackHandler(
    private val locals: LocalApplications,
    private val openUrl: (String, UninstallFeedback) -> Unit,
) : ApplicationHandler {
    override val name: String = "Uninstall Feedback"

    override suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?) {
        // Returns without logging when the feed entry has no uninstall section or no feedback.
        val uninstallFeedback = item.feedItem.uninstall?.feedback ?: return

        // Only undetected items of the same type on a different channel block the feedback;
        // detected installs are ignored.
        val otherChannelsAvailable = locals.localItems.value
            .any {
                it.applicationType == item.applicationType && it.channelId != item.channelId && !it.isDetected
            }
        if (otherChannelsAvailable) {
            Logger.info("There is other channel with application type ${item.applicationType}")
            return
        }

        Logger.info("Uninstalling the last instance of application type ${item.applicationType} Showing the uninstall feedback")
        openUrl(item.feedItem.name, uninstallFeedback)
    }
}
