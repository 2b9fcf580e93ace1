/*
 * Lays out the column side of a tool's configuration section. When shell scripts are enabled, a
 * translated description entry comes first; a second entry holding the status content always
 * follows, and it gets the same flag, i18n and statistics manager.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.form.DescriptionEntry
import org.xnap.commons.i18n.I18n

internal class ConfigurationSectionColumnContent(
	private val shellScriptEnabled: Boolean,
	private val i18n: I18n,
	private val statisticsManager: StatisticsManager,
) : @Composable ColumnScope.() -> Unit {
	private companion object {
		private val strings = arrayOf(
			"",
			"",
			"",
		)
	}

	@Composable
	override fun ColumnScope.invoke() {
		if (shellScriptEnabled) {
			DescriptionEntry(text = i18n.tr(strings[2]))
		}

		// This entry is drawn whatever the flag is, so the status content decides for itself what
		// to show in each case.
		DescriptionEntry {
			ConfigurationSectionStatusContent(
				shellScriptEnabled = shellScriptEnabled,
				i18n = i18n,
				statisticsManager = statisticsManager
			)
		}
	}
}
