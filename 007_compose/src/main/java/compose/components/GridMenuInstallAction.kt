/*
 * Installs the application a remote feed item describes, passing its type and build through one
 * suspending call.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.feed.RemoteFeedItem

internal class GridMenuInstallAction(
    private val applicationManager: ApplicationManager,
    private val availableVersion: RemoteFeedItem
) {
    suspend operator fun invoke() {
        applicationManager.installApplication(availableVersion.applicationType, availableVersion.build)
    }
}
