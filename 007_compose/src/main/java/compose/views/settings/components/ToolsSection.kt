/*
 * Builds the collapsible tools settings section, reading settings, disk usage, navigation,
 * statistics and translations from composition locals. Each preference shows the collected state
 * and writes changes back through the settings manager or application manager, and optional blocks
 * fade in or out as that state changes. Titles are looked up in two text tables that decodeSegment
 * builds once, XOR-ing each character with a key combined with a mask that repeats by position.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalDiskUsage
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import org.jetbrains.crystal.animations.FadeInOut
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.PathInput
import compose.views.settings.relocateOnInit
import com.jetbrains.toolbox.ui.navigation.LocalNavigator as localNavigator

// Encoded text table of the section; each entry after the first is prefixed by its length.
private val strings: Array<String> = ArrayList<String>(6).also {
    decodeSegment("", 28, 88, ::sectionMask, 0x37, it)
    decodeSegment("", 22, 62, ::sectionMask, 0x37, it)
}.toTypedArray()

/**
 * Recomposes whenever the settings or disk usage flows emit, since both are collected as state;
 * revealOnInit only decides whether relocateOnInit is added to the modifier.
 */
@Composable
public fun ToolsSection(
    expanded: Boolean = false,
    revealOnInit: Boolean = false,
    onClick: () -> Unit,
) {
    val settingsManager = LocalSettingsManager.current
    val statisticsManager = LocalStatisticsManager.current
    val navigator = localNavigator.current
    val diskSize = LocalDiskUsage.current
    val i18n = LocalI18n.current
    val diskUsage = diskSize.diskUsage.collectAsState()
    val settings by settingsManager.settings.collectAsState()

    CollapsibleSection(
        title = i18n.tr(strings[3]),
        modifier = if (revealOnInit) Modifier.relocateOnInit() else Modifier,
        expanded = expanded,
        onClick = onClick,
    ) {
        val applicationManager = LocalApplicationManager.current

        BooleanPreference(
            title = i18n.tr(ToolsContent.strings[2]),
            checked = settings.tools.updateAllAutomatically,
            onCheckedChanged = { settingsManager.setUpdateAllAutomatically(it) }
        )

        val appLocalDataLocation = StandardPaths.appLocalDataLocation
        // A null or empty install_location falls back to the app-local data directory, which
        // PathInput also receives as its default.
        val location = settings.install_location?.takeIf { it.isNotEmpty() }
            ?: appLocalDataLocation

        PathInput(
            path = location.toString(),
            setPath = {
                applicationManager.setCommonPath(key = "installLocation", it)
            },
            title = i18n.tr(ToolsContent.strings[1]),
            subtitle = i18n.tr(ToolsContent.strings[8]),
            defaultPath = appLocalDataLocation
        )

        BooleanPreference(
            title = i18n.tr(ToolsContent.strings[4]),
            checked = settings.channelHistory > 1,
            onCheckedChanged = { settingsManager.setChannelHistory(if (it) 2 else 1) },
            comment = {
                ChannelHistoryComment(diskUsage.value, i18n, applicationManager)
            }
        )

        // The Dock restart option is offered only on macOS.
        if (OS.isMac()) {
            BooleanPreference(
                title = i18n.tr(ToolsContent.strings[3]),
                checked = settings.tools.restartDockWhenUpdated,
                onCheckedChanged = { settingsManager.setRestartDockWhenUpdated(it) },
                formattedExplanation = i18n.tr(ToolsContent.strings[9])
            )
        }

        BooleanPreference(
            title = i18n.tr(ToolsContent.strings[15]),
            checked = settings.shellScripts.enabled,
            onCheckedChanged = { settingsManager.setRunShellScripts(it) }
        )

        // The shell script details stay visible only while scripts are enabled, and each
        // visibility change is passed on to onContentVisibilityChanged.
        FadeInOut(
            settings.shellScripts.enabled,
            onVisibilityChanged = { onContentVisibilityChanged(it) }
        ) {
            ShellScriptsSettings(i18n, settings, settingsManager)
        }

        val direction = LocalLayoutDirection.current

        // Shown only while at least one leftover IDE directory is reported.
        FadeInOut(
            diskUsage.value.leftoverIDEDirectoryInfo.isNotEmpty()
        ) {
            LeftoverIdeDirectories(direction, i18n, diskUsage.value, statisticsManager, navigator)
        }

        // Shown only while the download cache holds more than zero bytes.
        FadeInOut(
            diskUsage.value.downloadCacheBytes > 0L
        ) {
            DownloadCache(direction, i18n, diskUsage.value, diskSize)
        }
    }
}

// Encoded text table of the section content.
private object ToolsContent {
    val strings: Array<String> = ArrayList<String>(16).also {
        decodeSegment("", 50, 113, ::contentMask, 0x29, it)
        decodeSegment("", 33, 24, ::contentMask, 0x29, it)
    }.toTypedArray()
}

/**
 * Splits data into consecutive entries, where the first entry is firstLength characters long and
 * each later entry is preceded by one character whose code gives its length. Every character is
 * XOR-ed with key xor mask(position), and position restarts at zero for each entry.
 */
private fun decodeSegment(
    data: String,
    firstLength: Int,
    key: Int,
    mask: (Int) -> Int,
    singleCharMask: Int,
    into: MutableList<String>,
) {
    var length = firstLength
    var index = 0
    while (true) {
        val chars = data.substring(index, index + length).toCharArray()
        // A one-character entry gets an extra XOR with singleCharMask before the general pass.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor singleCharMask).toChar()
        }
        for (position in chars.indices) {
            chars[position] = (chars[position].code xor (key xor mask(position))).toChar()
        }
        into.add(String(chars).intern())
        index += length
        if (index >= data.length) return
        // Reads the length prefix of the next entry, then steps past it.
        length = data[index].code
        index++
    }
}

/**
 * The mask repeats every 7 positions, so position 9 gives 9 % 7 = 2 and returns 36.
 */
private fun sectionMask(position: Int): Int = when (position % 7) {
    0 -> 45
    1 -> 8
    2 -> 36
    3 -> 93
    4 -> 91
    5 -> 74
    else -> 55
}

/**
 * Same 7-position cycle for the content table, so position 9 gives 2 and returns 60.
 */
private fun contentMask(position: Int): Int = when (position % 7) {
    0 -> 85
    1 -> 81
    2 -> 60
    3 -> 18
    4 -> 54
    5 -> 14
    else -> 41
}
