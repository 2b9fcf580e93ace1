/*
 * Builds the collapsible configuration section of an installed tool's settings page, with fields
 * for tool version, auto-update, the Windows admin flag, memory and data location, VM options and
 * shell scripts. Labels come from two lazily built string tables that are passed through i18n. The
 * IntelliJ-only fields appear only when the model carries IntelliJ settings. Expanding the section
 * records a statistics event. The shell-script field reads settings collected as Compose state, so
 * it recomposes when those settings change.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventSection
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.PathInput
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings as defaultFieldPaddings
import org.jetbrains.crystal.geometry.unit

// String tables, decoded when first needed.
private val STRINGS: Array<String> by lazy {
    // Entries from the first segment come first and those from the second follow, so an index such
    // as 5 counts across both segments in that order.
    decodeStrings(
        "", 23, 79,
        "", 28, 6,
        intArrayOf(5, 98, 38, 107, 91, 78, 57), 0x39,
    )
}

/**
 * Kept apart from STRINGS because it uses its own keys; the indexes below refer only to this
 * table.
 */
private val CONTENT_STRINGS: Array<String> by lazy {
    decodeStrings(
        "", 41, 50,
        "", 33, 49,
        intArrayOf(88, 85, 52, 30, 13, 118, 71), 0x47,
    )
}

@Composable
fun ConfigurationSection(model: ApplicationManagerModelLocalEntryModel) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val settingsManager = LocalSettingsManager.current
    // Collecting the flow as state makes a settings change recompose this section, which keeps the
    // shell-scripts enabled flag current.
    val settings by settingsManager.settings.collectAsState()

    val sectionTitle: String = i18n.tr(STRINGS[5])
    // The expansion event joins the expand action, the generator supplied by the section and the
    // Configuration section into one event name.
    CollapsibleSection(
        title = sectionTitle,
        onSectionExpanded = { generator ->
            statisticsManager.event(
                Counters.UI.ToolSettings,
                EventAction.ExpandSection + generator + EventSection.Configuration,
            )
        }
    ) {
        // These locals are read inside the section's content lambda, so they are only resolved
        // once the content is composed.
        val osIntegrationManager = LocalOsIntegration.current
        val applicationManager = LocalApplicationManager.current

        // Tool version, without top padding
        Field(
            paddings = PaddingValues(
                start = defaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                top = 0.unit,
                end = defaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                bottom = defaultFieldPaddings.calculateBottomPadding(),
            ),
        ) {
            ToolVersionDropdown(
                model = model,
                i18n = i18n,
                applicationManager = applicationManager,
            )
        }

        Field(
            title = { AutoUpdateTitle(i18n = i18n) },
            subtitle = { AutoUpdateSubtitle(model = model, i18n = i18n) },
            actions = {
                AutoUpdateToggle(
                    i18n = i18n,
                    osIntegrationManager = osIntegrationManager,
                    model = model,
                )
            },
        ) {
            AutoUpdateStatus(model = model)
        }

        // Admin access on Windows
        if (OS.isWindows()) {
            // When the model has no settings the box shows unchecked. The change goes through an
            // async call, so the shown value follows model.settings once that call updates it.
            BooleanPreference(
                label = i18n.tr(CONTENT_STRINGS[9]),
                checked = model.settings?.runAsAdmin ?: false,
                onChange = {
                    applicationManager.runAsAdminAsync(model, it)
                },
            )
        }

        // Xmx and data location
        model.settingsModel.intellij?.let { intellijSettings ->
            var xmxShown by remember { mutableStateOf(true) }
            Field(
                label = i18n.tr(CONTENT_STRINGS[0], normalizeXmx(intellijSettings.defaultXmx)),
            ) {
                XmxPicker(
                    shown = xmxShown,
                    onShownChange = { xmxShown = it },
                    i18n = i18n,
                    intellijSettings = intellijSettings,
                    applicationManager = applicationManager,
                    model = model,
                )
            }

            // The new path is written both through the application manager and into the local
            // settings object, so the field shows it right away.
            PathInput(
                path = intellijSettings.dataLocation,
                onChange = {
                    applicationManager.setDataLocation(model, it)
                    intellijSettings.dataLocation = it
                },
                label = i18n.tr(CONTENT_STRINGS[5]),
                placeholder = i18n.tr(CONTENT_STRINGS[10]),
            )

            // Custom VM options
            Field(
                actions = {
                    CustomVmOptionsButton(
                        i18n = i18n,
                        osIntegrationManager = osIntegrationManager,
                        applicationManager = applicationManager,
                        model = model,
                    )
                    DataDirectoryButton(
                        i18n = i18n,
                        statisticsManager = statisticsManager,
                    )
                },
            ) {
                CustomVmOptionsDescription(i18n = i18n)
            }
        }

        // Shell scripts generation
        if (model.settingsModel.intellij != null || model.feedItem.applicationType == CONTENT_STRINGS[2]) {
            val enabled = settings.shellScripts.enabled
            Field(
                actions = {
                    ShellScriptsGenerationText(
                        enabled = enabled,
                        i18n = i18n,
                        statisticsManager = statisticsManager,
                    )
                },
            ) {
                ShellScriptsGenerationButton(
                    enabled = enabled,
                    model = model,
                    i18n = i18n,
                    shellScriptsState = settings.shellScripts,
                    applicationManager = applicationManager,
                )
            }
        }
    }
}

/**
 * Converts an Xmx value to megabytes. A bare number counts as bytes, so "1073741824" gives 1024.
 * With a suffix, "2g" gives 2048, "768m" gives 768 and "512k" gives 0 because of integer division.
 * Only lowercase k, g and m are recognised, so "1G" and any text that does not parse give 0.
 */
private fun normalizeXmx(xmx: String): Long {
    return xmx.toLongOrNull()?.div(1024 * 1024) ?: if (xmx.endsWith('k')) {
        (xmx.trimEnd('k').toLongOrNull()?.div(1024) ?: 0)
    } else if (xmx.endsWith('g')) {
        (xmx.trimEnd('g').toLongOrNull()?.times(1024) ?: 0)
    } else if (xmx.endsWith('m')) {
        (xmx.trimEnd('m').toLongOrNull() ?: 0)
    } else xmx.toLongOrNull() ?: 0
}

private fun decodeStrings(
    first: String,
    firstLength: Int,
    firstKey: Int,
    second: String,
    secondLength: Int,
    secondKey: Int,
    mask: IntArray,
    singleCharMask: Int,
): Array<String> {
    // Both segments append to one list, so their order in the result matches the order of the
    // calls.
    val out = ArrayList<String>()
    decodeSegment(first, firstLength, firstKey, mask, singleCharMask, out)
    decodeSegment(second, secondLength, secondKey, mask, singleCharMask, out)
    return out.toTypedArray()
}

// Each entry after the first is prefixed by a char holding its length.
private fun decodeSegment(
    data: String,
    firstLength: Int,
    key: Int,
    mask: IntArray,
    singleCharMask: Int,
    out: MutableList<String>,
) {
    // Only the first entry's length is given as a parameter. Each later length is read from the
    // code of the char just before that entry.
    var index = 0
    var length = firstLength
    while (true) {
        // Example: with firstLength 3, chars 0 to 2 form the first entry. The code of char 3 gives
        // the next length, and that entry starts at index 4.
        out += decodeString(key, data.substring(index, index + length), mask, singleCharMask)
        index += length
        // The loop ends as soon as an entry ends at or past the end of the data, so nothing is
        // read after the last entry.
        if (index >= data.length) return
        length = data[index].code
        index++
    }
}

private fun decodeString(key: Int, text: String, mask: IntArray, singleCharMask: Int): String {
    val chars = text.toCharArray()
    // A one-char entry gets an extra XOR with singleCharMask before the shared pass below.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
    }
    for (i in chars.indices) {
        // Every char is XORed with key XOR mask[i % 7], so the mask repeats every seven positions
        // and needs at least seven entries.
        chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
    }
    // Interning returns the canonical instance, so equal decoded strings share one object.
    return String(chars).intern()
}
