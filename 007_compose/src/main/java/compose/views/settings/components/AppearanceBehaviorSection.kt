/*
 * Renders the appearance and behavior block of a settings screen: language selector, theme toggle,
 * autostart and auto-install switches, an optional update-quality radio group, a statistics opt-in
 * and, where the platform allows, a global hotkey field. Each control reads its value from
 * settings state collected from the settings manager's flow and writes back by updating that flow
 * with a copied settings object, which triggers recomposition. Label and hint text comes from
 * private holder objects and one file-level array, each built once by splitting a packed literal
 * with decodeChunks and transforming every chunk with its own per-position XOR routine. The
 * indexes used in the composable depend on the order of chunks in those arrays.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.i18n.l10nMaybe
import com.jetbrains.toolbox.i18n.tra

import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.HotkeyInput
import compose.components.form.LabelEntry
import org.jetbrains.crystal.SimpleHtmlView
import org.jetbrains.crystal.ToggleButtonGroup
import compose.jewel.ToggleButtonItem

import jewel.DropdownItem
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.RadioButtonGroup
import jewel.RadioItem
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.geometry.unit

import kotlinx.coroutines.flow.update

import com.jetbrains.toolbox.ui.WARNING_TEXT_COLOR

import org.xnap.commons.i18n.I18n

/**
 * The updates argument supplies the available update quality levels. The radio group below is
 * shown only when it lists more than one level.
 */
@Composable fun AppearanceBehaviorSection(updates: UpdateInfo) {
    val settingsManager = LocalSettingsManager.current
    val statManager = LocalStatisticsManager.current
    val i18n: I18n = LocalI18n.current
    // collectAsState subscribes this composable to the settings flow, so every update call below
    // causes a recomposition with the new values.
    val settingsState = settingsManager.settings.collectAsState()

    // Offers every UILanguage value as a dropdown item. A change records a statistics event
    // carrying the chosen language before it writes the setting.
    Field(control = {
        Select(
            UILanguage.values().map { DropdownItem(it.title, it) },
            settingsState.value.ui.language,
            { language ->
                statManager.event(Counters.UI.SelfSettings, EventAction.ChangeLanguage + EventData(LanguageStrings.decodedStrings[1] to language.toString()))
                // The flow's update retries its copy lambda until the compare-and-set succeeds,
                // and copying the nested ui object keeps every other ui field as it was.
                settingsManager.settings.update { it.copy(ui = it.ui.copy(language = language)) }
            },
        )
        Text(WarningStrings.warningText, modifier = Modifier.absoluteOffset(0.35.unit, (-0.25).unit),
            color = WARNING_TEXT_COLOR.current, style = MaterialTheme.typography.overline)
    }) {
        Label(i18n.tr(FieldLabelStrings.decodedStrings[2]))
    }

    Field(control = {
        val items = if (OS.isLinux()) {
            listOf(
                ToggleButtonItem(Theme.Light, i18n.tr(ThemeStrings.decodedStrings[7])),
                ToggleButtonItem(Theme.Dark, i18n.tr(ThemeStrings.decodedStrings[9])),
            )
        } else {
            listOf(
                ToggleButtonItem(Theme.Light, i18n.tr(ThemeStrings.decodedStrings[4])),
                ToggleButtonItem(Theme.Auto, i18n.tr(ThemeStrings.decodedStrings[1])),
                ToggleButtonItem(Theme.Dark, i18n.tr(ThemeStrings.decodedStrings[5])),
            )
        }
        ToggleButtonGroup(settingsState.value.ui.theme, items) { theme ->
            settingsManager.settings.update { it.copy(ui = it.ui.copy(theme = theme)) }
        }
    }) {
        Label(i18n.tr(SecondLabelStrings.decodedStrings[1]))
    }

    // Autostart is a top-level settings field, so only the outer object is copied.
    BooleanPreference(
        i18n.tr(decodedStrings[13], decodedStrings[9]),
        settingsState.value.autostart,
        { autostart -> settingsManager.settings.update { it.copy(autostart = autostart) } },
    )

    // Writes the nested update.installAutomatically flag, copying update so its filter and other
    // fields survive.
    BooleanPreference(i18n.tra(decodedStrings[3], decodedStrings[2] to decodedStrings[5]),
            settingsState.value.update.installAutomatically,
            { install -> settingsManager.settings.update { it.copy(update = it.update.copy(installAutomatically = install)) } })

    // With zero or one quality level, no choice is offered and the stored filter quality is left
    // untouched.
    if (updates.filter.levels.size > 1) {
        val qualities = updates.filter.levels
        // The last level in list order is the one drawn in the warning color. It is matched by its
        // order value rather than by object identity.
        val lastQuality = qualities.last()
        val selectedQuality = settingsState.value.update.filter.quality
        Field(label = {
            LabelEntry {
                Label(i18n.tr(EntryLabelStrings.decodedStrings[0]))
            }
        }) {
            RadioButtonGroup(
                qualities.map { quality ->
                    val text = quality.name l10nMaybe quality.nameTranslated
                    val hint = quality.description
                    // Other levels pass a null color.
                    val color = if (quality.order == lastQuality.order) WARNING_TEXT_COLOR.current else null
                    RadioItem(text,
                        quality,
                        hint,
                        color)
            },
                qualities.firstOrNull { it.order == selectedQuality.order },
                Modifier.padding(start = 20.dp)
            ){ quality ->
                settingsManager.settings.update { it.copy(update = it.update.copy(filter = it.update.filter.copy(quality = quality))) }
            }
        }
    }

    // The statistics switch also takes an info text and a custom description slot.
    BooleanPreference(i18n.tr(decodedStrings[1]),
        settingsState.value.statistics.enabled,
        { enabled -> settingsManager.settings.update { it.copy(statistics = it.statistics.copy(enabled = enabled)) } },
        info = i18n.tr(decodedStrings[0]),
        description = {
            MaterialTheme(typography = MaterialTheme.typography.copy(body1 = MaterialTheme.typography.body2)) {
                // body1 is replaced with body2 for this subtree only, so the HTML view renders
                // with the smaller body style. Two translated pieces alternate with two
                // untranslated pieces from the same array.
                SimpleHtmlView(i18n.tr(HtmlStrings.decodedStrings[3]) + HtmlStrings.decodedStrings[0] +
                    i18n.tr(HtmlStrings.decodedStrings[2]) + HtmlStrings.decodedStrings[1])
            }
        })

    // The hotkey field is omitted entirely on Linux Wayland sessions, so no hotkey can be edited
    // there.
    if (!OS.isLinuxWayland()) {
        HotkeyInput(settingsState.value.ui.hotkey, { hotkey ->
            settingsManager.settings.update { it.copy(ui = it.ui.copy(hotkey = hotkey)) }
        }, hint = i18n.tra(decodedStrings[6], decodedStrings[11] to decodedStrings[5]))
    }

}

// Splits a string of chunks; the first chunk has the given length, and each
// following chunk is preceded by a char holding its length.
private fun decodeChunks(input: String, firstLength: Int, output: MutableList<String>, decode: (String) -> String) {
    // Every length, including the first, must fit in the remaining input, or substring throws. For
    // example, with firstLength 3 and input "abc" + (char 4) + "defg", the chunks are "abc" and
    // "defg".
    var length = firstLength
    var pos = 0
    while (true) {
        output += decode(input.substring(pos, pos + length))
        pos += length
        // The loop ends as soon as a chunk finishes exactly at, or past, the end of the input. No
        // trailing length char is read in that case.
        if (pos >= input.length) break
        // A chunk's length is the raw UTF-16 code of the separator char, so a single chunk can be
        // up to 65535 chars long.
        length = input[pos].code
        pos++
    }
}

/**
 * Holds a single string, so it calls decodeChars directly without decodeChunks.
 */
private object WarningStrings {
    val warningText: String
    init {
        warningText = decodeChars(
            53, toXoredChars("")
        )
    }

    /**
     * Only a one-char array is changed, by XORing its char with this object's constant. Longer
     * arrays come back untouched.
     */
    private fun toXoredChars(chars: String): CharArray {
        val xoredChars = chars.toCharArray()
        if (xoredChars.size < 2) {
            xoredChars[0] = (xoredChars[0].code xor 0x5a).toChar()
        }
        return xoredChars
    }

    /**
     * Rewrites the array in place. Each char is XORed with key xor a table value chosen by
     * position mod 7, so the mask repeats every seven chars. For example, position 8 gives 8 % 7 =
     * 1, table value 81, and with key 53 the mask is 53 xor 81 = 100. Because XOR is its own
     * inverse, applying the same routine twice restores the input.
     */
    private fun decodeChars(key: Int, cryptoChars: CharArray): String {
        var counter = -1
        for (c in cryptoChars) {
            counter++
            val mod = when (counter % 7) {
                0 -> 58
                1 -> 81
                2 -> 51
                3 -> 49
                4 -> 57
                5 -> 33
                else -> 90
            }
            cryptoChars[counter] = (c.code xor (key xor mod)).toChar()
        }
        // Interning makes equal results share one String instance across the JVM.
        return String(cryptoChars).intern()
    }
}
/**
 * Uses the same scheme as WarningStrings but with its own constant and table. The capacity of 3 is
 * only an initial size hint, and the array length equals the number of chunks.
 */
private object FieldLabelStrings {
    val decodedStrings: Array<String>
    init {
        val output = ArrayList<String>(3)
        // Each chunk goes through toXoredChars first and then decodeChars with key 1.
        decodeChunks("", 11, output) { decodeChars(1, toXoredChars(it)) }
        decodedStrings = output.toTypedArray()
    }

    private fun toXoredChars(chars: String): CharArray {
        val xoredChars = chars.toCharArray()
        if (xoredChars.size < 2) {
            xoredChars[0] = (xoredChars[0].code xor 0x33).toChar()
        }
        return xoredChars
    }

    private fun decodeChars(key: Int, cryptoChars: CharArray): String {
        var counter = -1
        for (c in cryptoChars) {
            counter++
            val mod = when (counter % 7) {
                0 -> 57
                1 -> 40
                2 -> 6
                3 -> 53
                4 -> 1
                5 -> 102
                else -> 51
            }
            cryptoChars[counter] = (c.code xor (key xor mod)).toChar()
        }
        return String(cryptoChars).intern()
    }
}
/**
 * Uses the same scheme with key 80 and a different table. The composable reads index 1.
 */
private object SecondLabelStrings {
    val decodedStrings: Array<String>
    init {
        val output = ArrayList<String>(3)
        decodeChunks("", 11, output) { decodeChars(80, toXoredChars(it)) }
        decodedStrings = output.toTypedArray()
    }

    private fun toXoredChars(chars: String): CharArray {
        val xoredChars = chars.toCharArray()
        if (xoredChars.size < 2) {
            xoredChars[0] = (xoredChars[0].code xor 0x24).toChar()
        }
        return xoredChars
    }

    private fun decodeChars(key: Int, cryptoChars: CharArray): String {
        var counter = -1
        for (c in cryptoChars) {
            counter++
            val mod = when (counter % 7) {
                0 -> 41
                1 -> 125
                2 -> 106
                3 -> 1
                4 -> 45
                5 -> 47
                else -> 36
            }
            cryptoChars[counter] = (c.code xor (key xor mod)).toChar()
        }
        return String(cryptoChars).intern()
    }
}
/**
 * Two packed literals with different keys are appended to one list, so indexes for the second call
 * continue after the last chunk of the first.
 */
private object ThemeStrings {
    val decodedStrings: Array<String>
    init {
        val output = ArrayList<String>(10)
        decodeChunks("", 15, output) { decodeChars(117, toXoredChars(it)) }
        decodeChunks("", 16, output) { decodeChars(23, toXoredChars(it)) }
        decodedStrings = output.toTypedArray()
    }

    private fun toXoredChars(chars: String): CharArray {
        val xoredChars = chars.toCharArray()
        if (xoredChars.size < 2) {
            xoredChars[0] = (xoredChars[0].code xor 0x43).toChar()
        }
        return xoredChars
    }

    private fun decodeChars(key: Int, cryptoChars: CharArray): String {
        var counter = -1
        for (c in cryptoChars) {
            counter++
            val mod = when (counter % 7) {
                0 -> 66
                1 -> 8
                2 -> 114
                3 -> 19
                4 -> 117
                5 -> 119
                else -> 67
            }
            cryptoChars[counter] = (c.code xor (key xor mod)).toChar()
        }
        return String(cryptoChars).intern()
    }
}
/**
 * Has one chunk sequence with key 85. The composable reads index 0.
 */
private object EntryLabelStrings {
    val decodedStrings: Array<String>
    init {
        val output = ArrayList<String>(3)
        decodeChunks("", 9, output) { decodeChars(85, toXoredChars(it)) }
        decodedStrings = output.toTypedArray()
    }

    private fun toXoredChars(chars: String): CharArray {
        val xoredChars = chars.toCharArray()
        if (xoredChars.size < 2) {
            xoredChars[0] = (xoredChars[0].code xor 0x76).toChar()
        }
        return xoredChars
    }

    private fun decodeChars(key: Int, cryptoChars: CharArray): String {
        var counter = -1
        for (c in cryptoChars) {
            counter++
            val mod = when (counter % 7) {
                0 -> 99
                1 -> 18
                2 -> 79
                3 -> 91
                4 -> 107
                5 -> 3
                else -> 118
            }
            cryptoChars[counter] = (c.code xor (key xor mod)).toChar()
        }
        return String(cryptoChars).intern()
    }
}
/**
 * Index 1 supplies the key of the data pair attached to the language-change statistics event.
 */
private object LanguageStrings {
    val decodedStrings: Array<String>
    init {
        val output = ArrayList<String>(2)
        decodeChunks("", 16, output) { decodeChars(112, toXoredChars(it)) }
        decodedStrings = output.toTypedArray()
    }

    private fun toXoredChars(chars: String): CharArray {
        val xoredChars = chars.toCharArray()
        if (xoredChars.size < 2) {
            xoredChars[0] = (xoredChars[0].code xor 0x7d).toChar()
        }
        return xoredChars
    }

    private fun decodeChars(key: Int, cryptoChars: CharArray): String {
        var counter = -1
        for (c in cryptoChars) {
            counter++
            val mod = when (counter % 7) {
                0 -> 8
                1 -> 31
                2 -> 20
                3 -> 61
                4 -> 67
                5 -> 70
                else -> 125
            }
            cryptoChars[counter] = (c.code xor (key xor mod)).toChar()
        }
        return String(cryptoChars).intern()
    }
}
/**
 * Like ThemeStrings, it appends two sequences, with keys 53 and 40. The composable interleaves its
 * entries with translated text.
 */
private object HtmlStrings {
    val decodedStrings: Array<String>
    init {
        val output = ArrayList<String>(4)
        decodeChunks("", 58, output) { decodeChars(53, toXoredChars(it)) }
        decodeChunks("", 14, output) { decodeChars(40, toXoredChars(it)) }
        decodedStrings = output.toTypedArray()
    }

    /**
     * The constant here is 4, which also appears as this table's last value.
     */
    private fun toXoredChars(chars: String): CharArray {
        val xoredChars = chars.toCharArray()
        if (xoredChars.size < 2) {
            xoredChars[0] = (xoredChars[0].code xor 4).toChar()
        }
        return xoredChars
    }

    private fun decodeChars(key: Int, cryptoChars: CharArray): String {
        var counter = -1
        for (c in cryptoChars) {
            counter++
            val mod = when (counter % 7) {
                0 -> 123
                1 -> 82
                2 -> 61
                3 -> 119
                4 -> 92
                5 -> 68
                else -> 4
            }
            cryptoChars[counter] = (c.code xor (key xor mod)).toChar()
        }
        return String(cryptoChars).intern()
    }
}
/**
 * Unlike the holder objects, which initialize on first access, this top-level property is computed
 * when the file's class initializes. Its helpers are local functions inside run.
 */
private val decodedStrings: Array<String> = run {
    fun toXoredChars(chars: String): CharArray {
        val xoredChars = chars.toCharArray()
        if (xoredChars.size < 2) {
            // Only a one-char chunk is changed.
            xoredChars[0] = (xoredChars[0].code xor 0xb).toChar()
        }
        return xoredChars
    }
    // Uses the same position-mod-7 XOR as the objects, with this table.
    fun decodeChars(key: Int, cryptoChars: CharArray): String {
        var counter = -1
        for (c in cryptoChars) {
            counter++
            val mod = when(counter % 7) {
                0 -> 38
                1 -> 115
                2 -> 83
                3 -> 81
                4 -> 50
                5 -> 49
                else -> 11
            }
            cryptoChars[counter] = (c.code xor (key xor mod)).toChar()
        }
        return String(cryptoChars).intern()
    }
    // Collects two sequences, with keys 79 and 6, in that order. The composable's indexes into
    // decodedStrings span both sequences.
    val output = ArrayList<String>(15)
    decodeChunks("", 58, output) { decodeChars(79, toXoredChars(it)) }
    decodeChunks("", 28, output) { decodeChars(6, toXoredChars(it)) }
    output.toTypedArray()
}
