package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.feed.RemoteFeedItem

/**
 *
 * installation action for the current tool
 *
 * @param applicationManager used to install the tool
 * @param availableVersion the tool to be installed, with its application type and build
 */

internal class GridMenuInstall(
    private val applicationManager: ApplicationManager,
    private val availableVersion: RemoteFeedItem
) {

    /**
     *
     * Suspend function for the installation action for the current tool
     * which installs [availableVersion] through the [applicationManager]
     *
     */

    suspend fun install() {
            applicationManager.installApplication(
                availableVersion.applicationType,
                availableVersion.build
            )
    }
}
