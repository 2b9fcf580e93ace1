/*
 * Rolls back an installed tool by passing its application type and channel id to the application
 * manager.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

internal object InstalledToolRollback {
	suspend fun rollback(manager: ApplicationManager, entryModel: ApplicationManagerModelLocalEntryModel) {
		manager.rollbackApplication(entryModel.feedItem.applicationType, entryModel.channelId)
	}
}
