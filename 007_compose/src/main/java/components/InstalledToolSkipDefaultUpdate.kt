/*
 * Tells the application manager to skip an installed tool's default update, identified by
 * application type and channel id.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

internal object InstalledToolSkipDefaultUpdate {
	suspend fun skipDefaultUpdate(manager: ApplicationManager, entryModel: ApplicationManagerModelLocalEntryModel) {
		manager.skipDefaultUpdateItem(entryModel.feedItem.applicationType, entryModel.channelId)
	}
}
