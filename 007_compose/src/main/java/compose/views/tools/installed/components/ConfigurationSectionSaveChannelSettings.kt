/*
 * Stores a new shell script name for one tool's channel, keyed by its application type and channel
 * id. Existing settings are copied with only shellScript replaced; without settings, a new
 * ChannelSettings holding just the script is used.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings

internal object ConfigurationSectionSaveChannelSettings {

	suspend operator fun invoke(
		tool: ApplicationManagerModelLocalEntryModel,
		value: String,
		applicationManager: ApplicationManager,
	) {
		applicationManager.saveChannelSettings(
			tool.feedItem.applicationType,
			tool.channelId,
			tool.settings
				?.copy(shellScript = value)
				?: ChannelSettings(shellScript = value)
		)
	}
}
