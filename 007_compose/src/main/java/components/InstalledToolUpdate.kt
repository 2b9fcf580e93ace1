/*
 * Updates an installed tool by passing its application type and channel id to the application
 * manager.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

internal object InstalledToolUpdate {
	suspend fun update(manager: ApplicationManager, entryModel: ApplicationManagerModelLocalEntryModel) {
		manager.updateApplication(entryModel.feedItem.applicationType, entryModel.channelId)
	}
}
