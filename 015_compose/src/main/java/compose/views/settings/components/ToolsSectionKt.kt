/*
 * Renders the collapsible Tools settings section, with toggles for automatic updates, channel
 * history, the macOS dock restart and shell scripts, plus path inputs for the install and shell
 * script locations. Every label is a translation key taken from one of two arrays that
 * unpackStrings builds by XOR-ing packed text. Toggles write through settingsManager.set, while a
 * new install location goes to applicationManager.install.changeLocation. The shell script
 * location input appears only while shell scripts are enabled in the current settings.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OSShellLaunchersPathResolver
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager

import compose.AppSettings
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.PathInput
import compose.views.settings.relocateOnInit

// Translation keys are stored packed and unpacked when the class is loaded.
private val sectionStrings: Array<String> = mutableListOf<String>().apply {
    unpackStrings("", 7, 95, 0x3e, ::sectionPad, this)
    unpackStrings("", 0x1c, 69, 0x3e, ::sectionPad, this)
}.toTypedArray()

/**
 * Kotlin initialises an object on first access, so these keys are built only when the section's
 * content first composes.
 */
private object ToolsSectionContentStrings {
    val values: Array<String> = mutableListOf<String>().apply {
        unpackStrings("", 0x16, 64, 0x43, ::contentPad, this)
        unpackStrings("", 7, 16, 0x43, ::contentPad, this)
    }.toTypedArray()
}

@Composable
fun ToolsSection(
    expanded: Boolean = false,
    revealOnInit: Boolean = false,
    onClick: () -> Unit,
) {
    val settings = AppSettings.current
    val settingsManager = LocalSettingsManager.current
    val i18n = LocalI18n.current
    // relocateOnInit is applied only when revealOnInit is true; otherwise the plain Modifier is
    // passed on.
    val modifier =
        if (revealOnInit) Modifier.relocateOnInit() else Modifier
    CollapsibleSection(
        title = i18n.tr(sectionStrings[5]),
        expanded = expanded,
        onClick = onClick,
        modifier = modifier,
    ) {
        val strings = ToolsSectionContentStrings.values
        val applicationManager =
            LocalApplicationManager.current
        BooleanPreference(
            i18n.tr(strings[1]),
            settings.tools.updateAllAutomatically,
            { checked: Boolean ->
                settingsManager.set(true) { it.tools.updateAllAutomatically = checked }
            },
        )
        val appLocalDataLocation =
            StandardPaths.getAppLocalDataLocation()
        // A null or empty stored location both fall back to the app local data folder, so the
        // input always shows a real path.
        val installLocation =
            settings.install_location?.ifEmpty { appLocalDataLocation } ?: appLocalDataLocation
        // Changes go to the application manager rather than straight into settings, unlike every
        // other control here.
        PathInput(
            installLocation,
            placeholder = i18n.tr(strings[17]),
            label = i18n.tr(strings[0]),
            onChange = { path: String ->
                applicationManager.install.changeLocation(
                    path
                )
            },
            default = appLocalDataLocation,
        )
        // The box reads checked when channelHistory is at most 1. Checking stores 1 and unchecking
        // stores 2, so a stored 0 shows as checked and becomes 1 or 2 after the first toggle.
        BooleanPreference(
            i18n.tr(strings[11]),
            settings.channelHistory <= 1,
            { checked: Boolean ->
                settingsManager.set(true) { it.channelHistory = if (checked) 1 else 2 }
            },
        ) {
        }
        // The dock restart option is shown only on macOS.
        if (OS.isMac()) {
            BooleanPreference(
                i18n.tr(strings[4]),
                settings.tools.restartDockWhenUpdated,
                { checked: Boolean ->
                    settingsManager.set { it.tools.restartDockWhenUpdated = checked }
                },
                description = i18n.tr(strings[7]),
            )
        }
        BooleanPreference(
            i18n.tr(strings[13]),
            settings.shellScripts.enabled,
            { checked: Boolean ->
                settingsManager.set { it.shellScripts.enabled = checked }
            },
        )
        if (settings.shellScripts.enabled) {
            // When the resolver finds no folder, the default is an empty string, and that also
            // becomes the fallback location.
            val defaultShellScriptsLocation =
                OSShellLaunchersPathResolver().resolveShellLinksTargetFolder() ?: ""
            val shellScriptsLocation =
                settings.shellScripts.location?.ifEmpty { defaultShellScriptsLocation }
                    ?: defaultShellScriptsLocation
            PathInput(
                shellScriptsLocation,
                label = i18n.tr(strings[12]),
                placeholder = i18n.tr(strings[3]),
                hint = i18n.tr(strings[5]),
                onChange = { path: String ->
                    settingsManager.set { it.shellScripts.location = path }
                },
                default = defaultShellScriptsLocation,
            )
        }
    }
}

// Each packed string holds consecutive entries; every entry after the first is preceded by its length.
private fun unpackStrings(
    packed: String,
    firstLength: Int,
    key: Int,
    shortFlip: Int,
    pad: (Int) -> Int,
    out: MutableList<String>,
) {
    var start = 0
    var length = firstLength
    while (true) {
        // Each entry is the next `length` characters starting at `start`.
        val chars = packed.substring(start, start + length).toCharArray()
        // A one-character entry is XOR-ed with shortFlip before the common pass below.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor shortFlip).toChar()
        }
        for (index in chars.indices) {
            // The mask is key XOR pad(index % 7), so the pad cycles over seven slots. For example,
            // index 9 uses slot 2.
            chars[index] = (chars[index].code xor (key xor pad(index % 7))).toChar()
        }
        out += String(chars).intern()
        start += length
        // Decoding stops as soon as the last entry ends at or past the end of the packed text.
        if (start >= packed.length) return
        // The next entry's length is the code of the character that follows; that character is
        // then skipped.
        length = packed[start].code
        start++
    }
}

/**
 * Slots 0 to 5 are listed explicitly, and slot 6, the only other value index % 7 can yield, takes
 * the else branch.
 */
private fun sectionPad(slot: Int): Int = when (slot) {
    0 -> 73
    1 -> 20
    2 -> 61
    3 -> 9
    4 -> 56
    5 -> 27
    else -> 62
}

/**
 * This pad follows the same slot layout as sectionPad, but it is used only for the content keys.
 */
private fun contentPad(slot: Int): Int = when (slot) {
    0 -> 94
    1 -> 50
    2 -> 6
    3 -> 59
    4 -> 31
    5 -> 14
    else -> 67
}
