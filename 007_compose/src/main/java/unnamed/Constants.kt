/*
 * Defines the app's URLs, paddings, theme colors and window sizing. The URLs are read by index
 * from a string table that decodeSegment fills at initialization, so these values depend on that
 * table being built first. The report-issue URL is assembled from table entries, the build version
 * and the current OS kernel name.
 */
package unnamed

import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import org.jetbrains.crystal.geometry.unit

// Decoded at initialization, so it has to be declared before the values that read it.
private val stringTable: List<String> = mutableListOf<String>().apply {
    // Both calls append to the same list, so entries from the second call follow those from the
    // first, and the indices read below count across both.
    decodeSegment("", '#'.code, 111, intArrayOf(5, 94, 111, 94, 104, 76, 76), 0x4c, this)
    decodeSegment("", ':'.code, 82, intArrayOf(5, 94, 111, 94, 104, 76, 76), 0x4c, this)
}

private val removeOsesArgStrings: List<String> = mutableListOf<String>().apply {
    decodeSegment("", 2, 78, intArrayOf(118, 13, 11, 100, 23, 45, 22), 0x16, this)
}

@JvmField
val HOMEPAGE_URL = stringTable[9]
@JvmField
val SHORTCUTS_URL = stringTable[0]
@JvmField
val FAQ_URL = stringTable[2]
@JvmField
val JBA_REGISTER_URL = stringTable[11]
@JvmField
val BLOG_URL = stringTable[5]

/**
 * Computed once at initialization, so it reflects the kernel name and build version read at that
 * moment.
 */
val REPORT_ISSUE_URL = generateReportIssueUrl()

val APP_HORIZONTAL_PADDING = 3.unit
val APP_VERTICAL_PADDING = 2.unit

val HEADER_BACKGROUND = Color(0xFF121314)

val HOVER_BACKGROUND = FeatureColor(Color(0xFFEBF6FF), Color(0xFF2E3338))
val MENU_HOVER_BACKGROUND = FeatureColor(HOVER_BACKGROUND.light, Color(0xFF3E4347))

val SECONDARY_TEXT_COLOR = FeatureColor(
    light = Color(0xFF737577),
    dark = Color(0xFF80929D)
)
val WARNING_TEXT_COLOR = FeatureColor(
    light = Color(0xFFCC8B00),
    dark = Color(0xFFEDA200)
)
val LINK_HOVER_COLOR = FeatureColor(
    light = Color(0xFF1264CC),
    dark = Color(0xFF7CBAF7)
)
/**
 * One argument gives the same color in light and dark themes, because dark defaults to light.
 */
val DIVIDER_COLOR = FeatureColor(Color(0xFFE5E9ED))
val DIALOG_BACKGROUND = FeatureColor(HEADER_BACKGROUND, Color(0xFF363A40))
val DIALOG_TITLE_COLOR = FeatureColor(Color(0xFFF1F1F2))
val DIALOG_TEXT_COLOR = FeatureColor(Color(0xFF989899))

val NEW_INDICATOR_CONTENT_COLOR = FeatureColor(Color.White)
val NEW_INDICATOR_BACKGROUND = FeatureColor(Color(0xFFEA368A))

const val APP_WINDOW_WIDTH = 440
const val APP_WINDOW_HEIGHT = 700

const val APP_WINDOW_HEIGHT_SCREEN_RATIO = 0.80
const val APP_WINDOW_OFFSET = 5

private fun generateReportIssueUrl(): String {
    val encodedStringStableTable = listOf(
        stringTable[4],
        stringTable[8],
        stringTable[6]
    )
    val kernelName = OS.kernelName
    // Drops the entry equal to the kernel name, then prefixes each remaining entry with
    // removeOsesArgStrings[1] and joins them with stringTable[7]; if one of the three matches, two
    // prefixed items with one separator remain.
    val removeOsesArg = encodedStringStableTable.filterNot { it == kernelName }
        .joinToString(stringTable[7]) { removeOsesArgStrings[1] + it }
    return "${stringTable[10]}${Build.version}${stringTable[1]}$removeOsesArg${stringTable[3]}$kernelName"
}

// Each chunk is followed by one char holding the length of the next chunk.
private fun decodeSegment(
    data: String,
    firstLength: Int,
    key: Int,
    masks: IntArray,
    singleCharKey: Int,
    out: MutableList<String>
) {
    var chunkLength = firstLength
    // Starting at -1 lets the increment at the top of each pass skip the length char; with
    // firstLength 3, the first chunk is 0..3, its length char is at 3, and the next chunk starts
    // at 4.
    var offset = -1
    while (true) {
        offset++
        out.add(decodeChunk(key, masks, prepareChunk(data.substring(offset, offset + chunkLength), singleCharKey)))
        offset += chunkLength
        if (offset >= data.length) {
            break
        }
        chunkLength = data[offset].code
    }
}

private fun prepareChunk(chunk: String, singleCharKey: Int): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        // One-char chunks get this extra XOR before the shared decoding.
        chars[0] = (chars[0].code xor singleCharKey).toChar()
    }
    return chars
}

private fun decodeChunk(key: Int, masks: IntArray, chars: CharArray): String {
    for (index in chars.indices) {
        // The mask cycles every seven positions, so index 9 uses masks[2]; masks needs at least
        // seven entries.
        chars[index] = (chars[index].code xor (key xor masks[index % 7])).toChar()
    }
    return String(chars).intern()
}
