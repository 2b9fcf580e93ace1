/*
 * Shows the settings icon with text that tra builds from the first decoded string and a pair of
 * the other two, plus two unit values. The three strings are decoded once on load from a chunked
 * packed literal.
 */
package views

import com.jetbrains.toolbox.i18n.tra
import jewel.Icon
import org.jetbrains.crystal.geometry.unit
import jewel.icons.icon.Settings as settings
import androidx.compose.runtime.Composable
import org.xnap.commons.i18n.I18n

// Strings are stored XOR-masked in one packed literal and decoded once on load.
private val settingsIconStrings: Array<String> = run {
    val strings = Array(3) { "" }
    val packed = ""
    val length = packed.length
    var chunkLength = 16
    var index = 0
    var offset = -1
    while (true) {
        offset++
        strings[index++] = decodeSettingsText(18, unmaskSettingsText(packed.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) break
        chunkLength = packed[offset].code
    }
    strings
}

@Composable
fun SettingsIcon(i18n: I18n) {
    Icon(
        jewel.icons.Icon.settings,
        i18n.tra(settingsIconStrings[0], settingsIconStrings[1] to settingsIconStrings[2]),
        2.25.unit,
        3.unit,
    )
}

private fun unmaskSettingsText(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x55).toChar()
    }
    return chars
}

private fun decodeSettingsText(seed: Int, chars: CharArray): String {
    for (position in chars.indices) {
        // Position 7 reuses the mask of position 0. Each character is XORed with 18 xor mask, so a
        // mask of 39 gives a key of 53.
        val mask = when (position % 7) {
            0 -> 39
            1 -> 120
            2 -> 98
            3 -> 79
            4 -> 114
            5 -> 57
            else -> 85
        }
        chars[position] = (chars[position].code xor (seed xor mask)).toChar()
    }
    return String(chars).intern()
}
