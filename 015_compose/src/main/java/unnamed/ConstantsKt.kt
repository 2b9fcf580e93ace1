/*
 * Builds the app's shared constants: string entries rebuilt at class load from packed, key-encoded
 * text, window sizes, paddings and light/dark color pairs. unpackStrings splits each packed string
 * into length-prefixed chunks and passes each chunk to decodeString, which writes into the STRINGS
 * and OS_ARG_STRINGS tables. The link fields then pick entries by index, so both tables must be
 * filled before those fields run. REPORT_ISSUE_URL joins several entries with the current kernel
 * name.
 */
package unnamed

import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.OS
import org.jetbrains.crystal.geometry.unit

private val CONSTANT_CYCLE = intArrayOf(26, 91, 53, 98, 18, 7, 67)

private val OS_ARG_CYCLE = intArrayOf(105, 114, 43, 46, 114, 34, 80)

@Suppress("UNCHECKED_CAST")
private val STRINGS: Array<String> = arrayOfNulls<String>(10).also { table ->
    val next = unpackStrings(table, 0, "", 'F', 123, 0x43, CONSTANT_CYCLE)
    unpackStrings(table, next, "", '\u0007', 12, 0x43, CONSTANT_CYCLE)
} as Array<String>

@Suppress("UNCHECKED_CAST")
private val OS_ARG_STRINGS: Array<String> = arrayOfNulls<String>(2).also { table ->
    unpackStrings(table, 0, "", '\u0002', 39, 0x50, OS_ARG_CYCLE)
} as Array<String>

@JvmField
internal val FAQ_URL: String = STRINGS[7]

@JvmField
internal val BLOG_URL: String = STRINGS[5]

@JvmField
internal val HOMEPAGE_URL: String = STRINGS[1]

@JvmField
internal val SHORTCUTS_URL: String = STRINGS[6]

internal val REPORT_ISSUE_URL = generateReportIssueUrl()

internal const val APP_WINDOW_WIDTH = 440

internal const val APP_WINDOW_HEIGHT = 700

@Suppress("UNUSED")
internal const val APP_WINDOW_HEIGHT_SCREEN_RATIO = 0.8

internal const val APP_WINDOW_OFFSET = 5

internal val APP_HORIZONTAL_PADDING = 3.unit

internal val APP_VERTICAL_PADDING = 2.unit

internal val HEADER_BACKGROUND = Color(0xFF121314)

internal val SNACKBAR_BACKGROUND = FeatureColor(
    light = HEADER_BACKGROUND,
    dark = Color(0xFFF1F1F1)
)

internal val HOVER_BACKGROUND = FeatureColor(
    light = Color(0xFFEBF6FF),
    dark = Color(0xFF0B1A26)
)

internal val SNACKBAR_TEXT_COLOR = FeatureColor(
    light = Color.White,
    dark = Color.Black
)

internal val SECONDARY_TEXT_COLOR = FeatureColor(
    light = Color(0xFF737577),
    dark = Color(0xFF80929D)
)

internal val WARNING_TEXT_COLOR = FeatureColor(
    light = Color(0xFFCC8B00),
    dark = Color(0xFFEDA200)
)

internal val LINK_HOVER_COLOR = FeatureColor(
    light = Color(0xFF1264CC),
    dark = Color(0xFF7CBAF7)
)

private fun generateReportIssueUrl(): String {
    // These three entries are compared against the kernel name reported by the OS helper.
    val osNames = listOf(STRINGS[4], STRINGS[9], STRINGS[8])

    val kernelName = OS.getKernelName()

    // Every known OS except the current one, each with the argument prefix
    val removeOsesArg = osNames
        .filter { it != kernelName }
        .joinToString(separator = STRINGS[2]) { OS_ARG_STRINGS[1] + it }

    // The table text goes first, then the joined list, then another entry, and the current kernel
    // name goes last.
    return STRINGS[0] + removeOsesArg + STRINGS[3] + kernelName
}

/**
 * Splits [packed] into length-prefixed chunks (the first chunk's length is [firstLength]),
 * decodes each one and stores it in [target] starting at [start]. Returns the next free index.
 */
private fun unpackStrings(
    target: Array<String?>,
    start: Int,
    packed: String,
    firstLength: Char,
    key: Int,
    singleCharMask: Int,
    cycle: IntArray
): Int {
    var count = start
    var chunkLength = firstLength.code
    var index = -1
    while (true) {
        index++
        target[count++] = decodeString(packed.substring(index, index + chunkLength), key, singleCharMask, cycle)
        index += chunkLength
        if (index >= packed.length) {
            return count
        }
        chunkLength = packed[index].code
    }
}

private fun decodeString(encoded: String, key: Int, singleCharMask: Int, cycle: IntArray): String {
    val chars = encoded.toCharArray()
    // A one-character chunk is XORed with singleCharMask first, then goes through the shared
    // per-position step below.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
    }
    for (position in chars.indices) {
        // Each position uses key XOR cycle[position % 7], so position 9 reads cycle[2]. Both cycle
        // arrays hold seven entries.
        chars[position] = (chars[position].code xor (key xor cycle[position % 7])).toChar()
    }
    // intern returns the pooled instance, so equal decoded strings share one object.
    return String(chars).intern()
}
