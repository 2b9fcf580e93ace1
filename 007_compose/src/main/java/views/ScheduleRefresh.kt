/*
 * Queues a refresh of the applications list, tagged as a user request.
 */
package views

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ModelUpdateReason

suspend fun scheduleRefresh(manager: ApplicationManager) {
    manager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
}
