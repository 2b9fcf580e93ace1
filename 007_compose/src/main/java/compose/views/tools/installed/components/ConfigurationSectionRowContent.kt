/*
 * Renders the row side of the section. With shell scripts enabled it shows an input holding the
 * tool's shell script name, and each edit goes to a change handler that saves it to the tool's
 * channel settings. With them disabled it shows only translated text.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.settings.SelfSettings
import org.jetbrains.crystal.Input
import org.xnap.commons.i18n.I18n

internal class ConfigurationSectionRowContent(
	private val shellScriptEnabled: Boolean,
	private val tool: ApplicationManagerModelLocalEntryModel,
	private val i18n: I18n,
	private val settingsDelegate: State<SelfSettings>,
	private val applicationManager: ApplicationManager,
) : @Composable RowScope.() -> Unit {
	private companion object {
		private val strings = arrayOf(
			"",
			"",
			"",
			"",
			"",
			"",
		)
	}

	@Composable
	override fun RowScope.invoke() {
		if (shellScriptEnabled) {
			val inputValue = tool.settings?.shellScript.orEmpty()
			// The model's default script name is used when one exists, else a translated string;
			// the result is both the fallback value and the leading icon.
			val placeHolder = tool.settingsModel.shellScripts?.shellScriptDefaultName
				?: i18n.tr(strings[4])

			Input(
				value = if (inputValue.isEmpty()
					&& settingsDelegate.value.shellScripts.enabled
				) {
					placeHolder
				} else {
					inputValue
				},
				placeHolder = i18n.tr(strings[3]),
				leadingIcon = placeHolder,
				modifyValue = ConfigurationSectionSettingChangeHandler(
					applicationManager = applicationManager,
					tool = tool
				)
			)
		} else {
			Text(text = i18n.tr(strings[1]))
		}
	}
}
