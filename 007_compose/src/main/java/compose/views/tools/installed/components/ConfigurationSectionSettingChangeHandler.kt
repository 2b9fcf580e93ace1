/*
 * Callback handed to the input as modifyValue. Each new value starts a coroutine in the
 * application manager's scope that runs the save, so the input returns without waiting for it to
 * finish.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import kotlinx.coroutines.launch

internal class ConfigurationSectionSettingChangeHandler(
	private val applicationManager: ApplicationManager,
	private val tool: ApplicationManagerModelLocalEntryModel,
) : (String) -> Unit {

	override fun invoke(value: String) {
		applicationManager.launch {
			ConfigurationSectionSaveChannelSettings(
				tool = tool,
				value = value,
				applicationManager = applicationManager,
			)
		}
	}
}
