/*
 * Builds the collapsible configuration section of an installed tool's settings screen and the
 * localized text it shows. ConfigurationSection reads settings, statistics and i18n from
 * composition locals and logs an analytics event when the section expands. It lays out channel,
 * location and log fields, a run-as-admin toggle on Windows only, and, when the tool has an
 * intellij settings model, heap size, data location, IDE folder and shell script fields. Each
 * change goes back through an application manager update call. The two string tables are filled by
 * unscrambleTable when the file's top-level values are first initialized, and the composables
 * index into them.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.DesktopPlatform
import androidx.compose.ui.platform.LocalDesktopPlatform
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventSection
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalStatisticsManager

import compose.appSettings
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.PathInput
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings as defaultFieldPaddings

import org.jetbrains.crystal.geometry.unit

// Text resources are kept scrambled: every segment is a run of entries, each entry after the first
// prefixed by its length, and every character is XOR-ed with the segment key and a rotating key.
private val sectionStrings: Array<String?> = unscrambleTable(
    size = 6,
    segments = arrayOf("", ""),
    firstLengths = intArrayOf(24, 23),
    segmentKeys = intArrayOf(34, 117),
    shortMask = 0x71,
    rotatingKeys = intArrayOf(3, 7, 5, 105, 42, 30, 113),
)

/**
 * Holds 12 entries; only indices 2, 3, 4, 7 and 9 are read below.
 */
private val contentStrings: Array<String?> = unscrambleTable(
    size = 12,
    segments = arrayOf("", ""),
    firstLengths = intArrayOf(94, 28),
    segmentKeys = intArrayOf(17, 118),
    shortMask = 0x6e,
    rotatingKeys = intArrayOf(36, 22, 41, 21, 1, 34, 110),
)

@Composable
fun ConfigurationSection(
    tool: ApplicationManagerModelLocalEntryModel,
) {
    val settings = appSettings.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // onExpand joins the expand action, the generator supplied by CollapsibleSection and the
    // Configuration section into one event.
    CollapsibleSection(
        title = i18n.tr(sectionStrings[3]),
        onExpand = { generator ->
            statisticsManager.event(
                Counters.UI.ToolSettings,
                EventAction.ExpandSection.plus(generator).plus(EventSection.Configuration),
            )
        },
        content = {
            val osIntegration = LocalOsIntegration.current
            val appManager = LocalApplicationManager.current

            Field(
                contentPadding = PaddingValues(
                    start = defaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                    top = 0.unit,
                    end = defaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                    bottom = defaultFieldPaddings.calculateBottomPadding(),
                ),
                content = { ChannelSettingsField(appManager, tool, i18n) },
            )
            Field(
                label = i18n.tr(contentStrings[3]),
                description = { ToolLocationHint(tool, i18n) },
                actions = { OpenLogsButton(i18n, osIntegration, tool) },
                content = { ToolLocation(tool) },
            )

            val os = LocalDesktopPlatform.current
            if (os == DesktopPlatform.Windows) {
                // A tool with null settings shows the box unchecked.
                BooleanPreference(
                    title = i18n.tr(contentStrings[7]),
                    value = tool.settings?.runAsAdmin ?: false,
                    onCheckedChange = { appManager.updateRunAsAdmin(tool, it) },
                )
            }

            val intellijModel = tool.settingsModel.intellij
            if (intellijModel != null) {
                // Starts collapsed and survives recomposition through remember;
                // MaxHeapSizeSettings receives both the value and a setter lambda.
                var isManualInstallationCollapsed by remember { mutableStateOf(true) }
                // The title is formatted with the default heap size in megabytes, so a defaultXmx
                // of "2g" passes 2048.
                Field(
                    title = i18n.tr(contentStrings[2], normalizeXmx(intellijModel.defaultXmx)),
                    content = {
                        MaxHeapSizeSettings(
                            i18n,
                            intellijModel,
                            isManualInstallationCollapsed,
                            { isManualInstallationCollapsed = it },
                            appManager,
                            tool,
                        )
                    },
                )

                PathInput(
                    path = intellijModel.dataLocation,
                    placeholder = i18n.tr(contentStrings[9]),
                    buttonTitle = i18n.tr(contentStrings[4]),
                    updatePath = { appManager.updateDataLocation(tool, intellijModel, it) },
                )

                Field(
                    actions = { IdeFolderButtons(i18n, statisticsManager, appManager, tool, osIntegration) },
                    content = { IdeFoldersDescription(i18n) },
                )

                if (tool.settingsModel.intellij != null) {
                    // Read once so that the switch and the script view render from the same value.
                    val enabled = settings.shellScripts.enabled
                    Field(
                        actions = { ShellScriptsSwitch(enabled, i18n, statisticsManager) },
                        content = { ShellScriptView(enabled, tool, i18n, settings, appManager) },
                    )
                }
            }
        },
    )
}

// Converts an -Xmx value (plain bytes or with a k, m or g suffix) to megabytes.
private fun normalizeXmx(xmx: String): Long {
    // A bare number is taken as bytes: "536870912" gives 536870912 / 1048576 = 512.
    val bytes = xmx.toLongOrNull()
    if (bytes != null) {
        return bytes / (1024 * 1024)
    }
    if (xmx.endsWith('k')) {
        // Integer division truncates, so "512k" gives 0.
        return (xmx.trimEnd('k').toLongOrNull() ?: 0L) / 1024
    }
    if (xmx.endsWith('g')) {
        return (xmx.trimEnd('g').toLongOrNull() ?: 0L) * 1024
    }
    if (xmx.endsWith('m')) {
        // An unparsable prefix such as "xm" gives 0 rather than throwing.
        return xmx.trimEnd('m').toLongOrNull() ?: 0L
    }
    return xmx.toLongOrNull() ?: 0L
}

/**
 * Splits each segment into entries and decodes them in order into one table, continuing the index
 * across segments. The size must cover the entries of all segments together, or the index
 * overflows the array.
 */
private fun unscrambleTable(
    size: Int,
    segments: Array<String>,
    firstLengths: IntArray,
    segmentKeys: IntArray,
    shortMask: Int,
    rotatingKeys: IntArray,
): Array<String?> {
    val table = arrayOfNulls<String>(size)
    var index = 0
    for (segment in segments.indices) {
        val data = segments[segment]
        // Only the first entry's length comes from firstLengths. Each later entry is preceded by
        // one character whose code is its length.
        var length = firstLengths[segment]
        var position = 0
        while (true) {
            table[index++] = unscramble(
                data.substring(position, position + length),
                segmentKeys[segment],
                shortMask,
                rotatingKeys,
            )
            position += length
            // When the last entry ends exactly at the segment's end, the loop stops without
            // reading a length character.
            if (position >= data.length) break
            // Example: with a first length of 3, the entry takes characters 0 to 2, the code of
            // character 3 gives the next length, and that entry starts at position 4.
            length = data[position].code
            position++
        }
    }
    return table
}

/**
 * Applies the same XOR key stream to every entry, so each entry is decoded from position 0
 * independently of where it sat in its segment.
 */
private fun unscramble(text: String, segmentKey: Int, shortMask: Int, rotatingKeys: IntArray): String {
    val chars = text.toCharArray()
    // Single-character entries carry an extra mask.
    if (chars.size < 2) {
        // The extra mask is applied before the shared key, so a one-character entry is XOR-ed
        // twice.
        chars[0] = (chars[0].code xor shortMask).toChar()
    }
    for (i in chars.indices) {
        // The rotating key repeats every 7 characters, so rotatingKeys needs at least 7 values.
        // For sectionStrings, position 0 uses 34 xor 3 = 33.
        chars[i] = (chars[i].code xor (segmentKey xor rotatingKeys[i % 7])).toChar()
    }
    // intern returns the pooled instance, so equal entries share one String object.
    return String(chars).intern()
}
