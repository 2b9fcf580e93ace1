/*
 * Downgrades an installed tool by handing its application type and channel id to the application
 * manager.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

internal object InstalledToolDowngrade {
	suspend fun downgrade(manager: ApplicationManager, entryModel: ApplicationManagerModelLocalEntryModel) {
		manager.downgradeApplication(entryModel.feedItem.applicationType, entryModel.channelId)
	}
}
