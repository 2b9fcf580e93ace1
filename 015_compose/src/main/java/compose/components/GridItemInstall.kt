package compose.components

import com.jetbrains.toolbox.ApplicationManager

/**
 *
 * installation action for the current tool
 *
 * @param applicationManager used to install the tool
 * @param applicationType the type of the tool to be installed
 * @param availableBuild the version of the tool to be installed
 */

internal class GridItemInstall(
    private val applicationManager: ApplicationManager,
    private val applicationType: String,
    private val availableBuild: String
) {

    /**
     *
     * Suspend function for the installation action for the current tool
     * which installs [availableBuild] of [applicationType] through the [applicationManager]
     * 
     */
    
    suspend fun install() {
        applicationManager.installApplication(
            applicationType, availableBuild
        )
    }
    
}
