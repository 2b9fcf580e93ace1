/*
 * Renders a header box tied to a hotkey, passing BoxWithHotkey one of two translated strings
 * chosen by the resolved visibility of the available tools, with a translated Text inside. Both
 * string tables are built once when the file loads: unpackStrings cuts a packed literal into
 * segments, and each segment goes through prepareChars and then decodeString before i18n
 * translates it.
 */
package components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import org.jetbrains.crystal.BoxWithHotkey
import org.xnap.commons.i18n.I18n

// Encoded string tables of the header and of its label
private val headerStrings: Array<String?> = unpackStrings("", 20, 3, 73, intArrayOf(97, 32, 54, 77, 66, 81, 106), 0x6a)
private val labelStrings: Array<String?> = unpackStrings("", 20, 2, 22, intArrayOf(29, 1, 15, 68, 48, 96, 12), 0xc)

class AvailableToolsHeader(private val i18n: I18n, private val hideAvailableTools: () -> Unit, private val resolvedAvailableToolsVisibility: State<Boolean>) {
    @Composable
    operator fun invoke() {
        // Reading resolvedAvailableToolsVisibility.value inside the composable makes the box
        // recompose when that state changes; true picks headerStrings[0] and false picks
        // headerStrings[1].
        BoxWithHotkey(compose.navigation.hideAvailableTools, if (resolvedAvailableToolsVisibility.value) i18n.tr(headerStrings[0]) else i18n.tr(headerStrings[1]), hideAvailableTools) {
            Text(i18n.tr(labelStrings[1]))
        }
    }
}

// Splits the packed literal into length-prefixed segments and decodes each one
private fun unpackStrings(packed: String, firstLength: Int, count: Int, key: Int, positionKeys: IntArray, singleCharKey: Int): Array<String?> {
    val strings = arrayOfNulls<String>(count)
    var index = 0
    var length = firstLength
    var start = -1
    while (true) {
        // start begins at -1, so the first increment lands on 0. Later increments skip the length
        // char read at the end of the previous pass.
        start++
        strings[index++] = decodeString(key, positionKeys, prepareChars(packed.substring(start, start + length), singleCharKey))
        start += length
        if (start >= packed.length) {
            break
        }
        // The char right after a segment holds the next segment's length as its code; a code of 5
        // means the next five chars.
        length = packed[start].code
    }
    return strings
}

private fun prepareChars(s: String, singleCharKey: Int): CharArray {
    val chars = s.toCharArray()
    // Only one-char segments get the extra XOR with singleCharKey, and longer segments pass
    // through unchanged.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharKey).toChar()
    }
    return chars
}

private fun decodeString(key: Int, positionKeys: IntArray, chars: CharArray): String {
    for (i in chars.indices) {
        // Each char is XORed with key XOR a position key that cycles every 7 chars, so char 7
        // reuses positionKeys[0].
        chars[i] = (chars[i].code xor (key xor positionKeys[i % 7])).toChar()
    }
    return String(chars).intern()
}
