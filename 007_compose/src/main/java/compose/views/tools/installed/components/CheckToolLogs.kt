/*
 * Asks the OS integration to locate the tool's log file under the entry's logs directory, and
 * shows a snackbar naming the feed item when this fails.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.getLogsDirectory
import com.jetbrains.toolbox.manager.SnackbarManager

internal suspend fun ApplicationManagerModelLocalEntryModel.checkToolLogs(
  osIntegration: OSIntegrationManager,
  snackbarManager: SnackbarManager,
  feedItem: ApplicationManagerModelRemoteFeedItem,
) {
  val logsRootDirectory = this.getLogsDirectory()
  // Short-circuit order means locateToolLogFile is never called with a null directory; a false
  // result also shows the snackbar.
  if (
    logsRootDirectory == null ||
      !osIntegration.locateToolLogFile(logsRootDirectory)
  ) {
    snackbarManager.showSnackbar(SnackbarInfo.toolLogsNotFound(feedItem.name))
  }
}
