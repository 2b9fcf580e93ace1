/*
 * Renders a text input that edits a tool's custom name. Each change launches a coroutine that
 * builds updated ChannelSettings and saves them through the application manager, keyed by the
 * tool's application type and channel id.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import org.jetbrains.crystal.Input
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.xnap.commons.i18n.I18n

class ConfigurationSectionRowContent(
    private val tool: ApplicationManagerModelLocalEntryModel,
    private val i18n: I18n,
    private val applicationManager: ApplicationManager,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Shows an empty field when the tool has no settings or no custom name.
        Input(
            value = tool.settings?.customName ?: "",
            onValueChanged = {
                GlobalScope.launch {
                    val applicationType = tool.feedItem.applicationType
                    val channelId = tool.channelId

                    // Settings are read when the coroutine runs, not when the edit happened.
                    val oldSettings = tool.settings
                    // copy keeps the other existing fields; without settings, a new
                    // ChannelSettings carries only the name plus its constructor defaults.
                    val newSettings = oldSettings?.copy(customName = it) ?: ChannelSettings(customName = it)
                    applicationManager.saveChannelSettings(applicationType, channelId, newSettings)
                }
            },
            placeholder = i18n.tr(resourceKeys[1]),
        )
    }

    companion object {
        private val resourceKeys = arrayOf(
            "dfOP85aPMW3Bc4vk5UzA0cD3c6Pe",
            "38h9R14hqZzvTzrR3ovTbLdDRnIeIgHxH",
        )
    }
}
