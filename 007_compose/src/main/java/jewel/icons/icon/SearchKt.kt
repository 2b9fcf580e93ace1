/*
 * Builds a 24-dp search-glass vector icon on the first read of Icon.Search, keeps it in a private
 * file-level field and returns that same instance on later reads. The icon name comes from a
 * string table that is filled when the file initializes: one encoded text is cut into
 * length-prefixed chunks, and each chunk goes through stringToChars and then decodeString with key
 * 3. Every read first calls flowFlags(); only the read that builds the icon also checks
 * Screen.currentFlowFlags().
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.EvenOdd
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import jewel.icons.Icon
import com.jetbrains.toolbox.ui.navigation.Screen

/**
 * Null until the first read of Icon.Search, then holds the built icon.
 */
private var _search: ImageVector? = null

// Encoded table: each chunk is prefixed by the length of the next one.
private val strings: Array<String?> = run {
    // Room for two chunks; a third chunk would overflow the array.
    val decoded = arrayOfNulls<String>(2)
    var index = 0
    val encoded = ""
    val length = encoded.length
    var chunkLength = 6
    // Starting at -1 makes the first increment land on index 0; on later passes the increment
    // steps over the length character.
    var position = -1
    while (true) {
        position++
        decoded[index++] = decodeString(3, stringToChars(encoded.substring(position, position + chunkLength)))
        position += chunkLength
        if (position >= length) {
            break
        }
        // The char code itself is the next chunk's length.
        chunkLength = encoded[position].code
    }
    decoded
}

val Icon.Search: ImageVector
    get() {
        flowFlags()
        // Later reads return here and skip both the build and the flow-flag check.
        if (_search != null) {
            return _search!!
        }
        _search = Builder(name = strings[0]!!, defaultWidth = 24.0.dp, defaultHeight = 24.0.dp, viewportWidth =
                24.0f, viewportHeight = 24.0f).apply {
            // EvenOdd fill turns the radius-5 circle in the second subpath into a hole, so the
            // result is a ring with a handle.
            path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f,
                    pathFillType = EvenOdd) {
                moveTo(15.8469f, 6.8611f)
                curveTo(14.6607f, 4.4913f, 12.2362f, 2.9961f, 9.5861f, 3.0f)
                curveTo(6.5427f, 2.9989f, 3.8477f, 4.965f, 2.9197f, 7.8635f)
                curveTo(1.9917f, 10.7619f, 3.0436f, 13.9277f, 5.5217f, 15.6944f)
                curveTo(7.9998f, 17.4611f, 11.3356f, 17.4233f, 13.7731f, 15.601f)
                // The handle runs diagonally out to near the corner at (21, 21).
                lineTo(19.8791f, 21.707f)
                lineTo(21.2931f, 20.293f)
                lineTo(15.1861f, 14.187f)
                curveTo(16.7773f, 12.0677f, 17.0332f, 9.2309f, 15.8469f, 6.8611f)
                close()
                moveTo(14.5861f, 10.0f)
                curveTo(14.5861f, 12.7614f, 12.3475f, 15.0f, 9.5861f, 15.0f)
                curveTo(8.26f, 15.0f, 6.9882f, 14.4732f, 6.0505f, 13.5355f)
                curveTo(5.1129f, 12.5979f, 4.5861f, 11.3261f, 4.5861f, 10.0f)
                curveTo(4.5861f, 7.2386f, 6.8247f, 5.0f, 9.5861f, 5.0f)
                curveTo(12.3475f, 5.0f, 14.5861f, 7.2386f, 14.5861f, 10.0f)
                close()
            }
        }
        .build()
        val vector = _search!!
        // Only when Screen reports no flags is a zeroed three-element array passed to
        // updateFlowFlags.
        if (Screen.currentFlowFlags() == null) {
            updateFlowFlags(IntArray(3))
        }
        return vector
    }

// Decodes a chunk with a rotating XOR mask.
private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 40
            1 -> 2
            2 -> 4
            3 -> 74
            4 -> 39
            5 -> 27
            else -> 9
        }
        // For key 3 at position 2, the mask is 4, and 3 xor 4 = 7 is XORed into the char.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

private fun stringToChars(text: String): CharArray {
    val chars = text.toCharArray()
    // Only one-char chunks get this extra XOR with 9 before decodeString runs.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 9).toChar()
    }
    return chars
}
