/*
 * Asks the application manager to schedule a refresh of the applications list, tagged as a user
 * request.
 */
package views

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ModelUpdateReason

internal class RefreshApplicationsAction(
    private val applicationManager: ApplicationManager
) {
    suspend operator fun invoke() {
        applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
    }
}
