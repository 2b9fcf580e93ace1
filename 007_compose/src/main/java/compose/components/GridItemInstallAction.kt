/*
 * Binds an application type and build so a grid item can install them later with one suspending
 * call.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager

internal class GridItemInstallAction(
    private val applicationManager: ApplicationManager,
    private val applicationType: String,
    private val availableBuild: String
) {
    suspend operator fun invoke() {
        applicationManager.installApplication(applicationType, availableBuild)
    }
}
