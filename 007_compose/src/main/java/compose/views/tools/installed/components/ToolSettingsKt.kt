/*
 * Renders the settings section for one installed tool: an auto-install toggle, a quality-level
 * choice, a major-version pin toggle, the configuration section, and an uninstall link that opens
 * a confirmation dialog. Each setting change launches a coroutine on the application manager and
 * saves a ChannelSettings value. That value is copied from the model's current settings, or built
 * from defaults when none exist. Text keys come from tables decoded once at load and passed
 * through i18n.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon.Companion as PointerIconDefaults
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.i18n.tra

import compose.components.ToolUninstallInfo
import com.jetbrains.toolbox.ui.components.UninstallToolDialog
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.Field
import compose.components.form.LabelEntry
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings as defaultFieldPaddings

import org.jetbrains.crystal.Label
import org.jetbrains.crystal.RadioButtonGroup
import jewel.RadioItem
import org.jetbrains.crystal.geometry.unit

import kotlinx.coroutines.launch

import com.jetbrains.toolbox.ui.navigation.LocalNavigator as localNavigator

import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.WARNING_TEXT_COLOR

private val STRING_MASKS = intArrayOf(25, 13, 100, 28, 67, 124, 9)
private val LABEL_STRING_MASKS = intArrayOf(58, 3, 19, 13, 21, 72, 68)

// Obfuscated string tables, decoded once when the file class loads
private val strings: List<String> = ArrayList<String>(14).apply {
    unpackStrings("", 40) { add(decodeString(54, it, STRING_MASKS)) }
    // Both tables append to the same list, so indices into strings run on from the first table
    // into the second.
    unpackStrings("", 40) { add(decodeString(61, it, STRING_MASKS)) }
}

private val labelStrings: List<String> = ArrayList<String>(3).apply {
    unpackStrings("", 20) { add(decodeString(57, it, LABEL_STRING_MASKS)) }
}

// Splits a packed table: the first entry has the given length, every later one is prefixed by a length character
private inline fun unpackStrings(packed: String, firstLength: Int, consume: (String) -> Unit) {
    // For a first length of 3, characters 0 to 2 form the first entry. The code of character 3
    // gives the next length, and that entry starts at index 4.
    var index = 0
    var length = firstLength
    while (true) {
        consume(packed.substring(index, index + length))
        index += length
        // Stopping once index reaches the end means the table carries no terminator; the last
        // entry simply ends the string.
        if (index >= packed.length) break
        length = packed[index].code
        index++
    }
}

private fun decodeString(key: Int, encoded: String, masks: IntArray): String {
    val chars = encoded.toCharArray()
    // A lone character gets an extra mask before the regular pass
    if (chars.size < 2) chars[0] = (chars[0].code xor masks[6]).toChar()
    // Each character is XORed with key xor masks[i % masks.size], so the mask sequence repeats
    // every masks.size characters.
    for (i in chars.indices) chars[i] = (chars[i].code xor (key xor masks[i % masks.size])).toChar()
    // Interning returns the pooled instance, so equal decoded strings share one object.
    return String(chars).intern()
}

@Composable
fun ToolSettings(model: ApplicationManagerModelLocalEntryModel) {
    val localManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current
    val navigator = localNavigator.current
    val i18n = LocalI18n.current

    // Holds the tool pending uninstall, and null keeps the dialog hidden; remember keeps it across
    // recompositions.
    val showUninstallDialog = remember {mutableStateOf<ToolUninstallInfo?> (null)}
    // The first callback clears the state and pops the navigator back; the second only clears it.
    UninstallToolDialog(showUninstallDialog.value, {showUninstallDialog.value = null; navigator.back()}, {showUninstallDialog.value = null})
    // With no saved settings the toggle starts unchecked.
    BooleanPreference(i18n.tr(strings[7]), model.settings?.installAutomatically ?: false,
        collect = {
            localManager.launch {
                // Copying keeps the other saved fields; without settings a fresh ChannelSettings
                // carries only this flag.
                localManager.saveChannelSettings(model.feedItem.applicationType, model.channelId, model.settings?.copy(installAutomatically = it) ?: ChannelSettings(installAutomatically = it))
            }
        },
        contentPaddings = PaddingValues(start = defaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr), top = 0.unit, end = defaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr), bottom = defaultFieldPaddings.calculateBottomPadding()))
    // With one level or none there is no choice to offer, so the group is skipped.
    if (model.filter.quality.levels.size > 1)
    {
        Field(content = {
            LabelEntry {
                Label(i18n.tr(labelStrings[2]))
            }
        }, contentBuilder = {
            val entry = model.filter.quality.levels.last()
            val items = model.filter.quality.levels.map {
                // Levels are matched by order, so only the last level in the list gets the warning
                // color and the rest use the default.
                RadioItem(it.item.name, it, it.item.description, if (it.item.order == entry.item.order) WARNING_TEXT_COLOR.current else null)
            }
            RadioButtonGroup(items, model.filter.quality.levels.firstOrNull { it.selected}, Modifier.padding(start = 20.dp), { level ->
                localManager.launch {
                    val settings = model.settings ?: ChannelSettings()
                    // The nested copy replaces only the quality and leaves the other filter fields
                    // as saved.
                    localManager.saveChannelSettings(model.feedItem.applicationType, model.channelId, settings.copy(filter = settings.filter.copy(quality = level.appQuality)))
                }
            })
        })
    }
    // The label is formatted with the feed item's major version name as its argument.
    BooleanPreference(i18n.tra(strings[13], strings[4] to model.feedItem.majorVersion.name),
        model.filter.majorVersion.selected,
        collect = {
            localManager.launch {
                val settings = model.settings ?: ChannelSettings()
                // Checking pins the filter to the current major version; unchecking stores null,
                // which removes the pin.
                localManager.saveChannelSettings(model.feedItem.applicationType, model.channelId, settings.copy(filter = settings.filter.copy(majorVersion = if (it) model.feedItem.majorVersion else null)))
            }
        }, description = i18n.tr(strings[12]))
    ConfigurationSection(model)
    // Styled as a link that shows a hand cursor on hover and is exposed as a button for
    // accessibility.
    Text(i18n.tr(strings[2]),
        Modifier.padding(start = APP_HORIZONTAL_PADDING, top = 3.unit)
            .clickable(role = Role.Button) {
                // The statistics event is recorded before the dialog is requested.
                statisticsManager.event(Counters.UI.ToolSettings, EventAction.Uninstall + EventGenerator.Mouse)
                // Setting a non-null value makes the dialog above render on the next
                // recomposition.
                showUninstallDialog.value = ToolUninstallInfo(model.feedItem.name, model.feedItem.applicationType, model.channelId)
            }
            .pointerHoverIcon(PointerIconDefaults.Hand), color = MaterialTheme.colors.onError)
}
