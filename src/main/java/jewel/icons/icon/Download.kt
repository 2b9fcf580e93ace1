/*
 * Builds and caches a 24 by 24 dp Compose vector of two separate filled shapes: a downward
 * triangle whose apex is at (11.97, 14), and a horizontal bar between y = 17 and y = 19. The
 * Icon.Download getter creates the ImageVector on first access, names it from slot 1 of the
 * file-private string table, and keeps it in _download for later reads. The table is decoded once
 * at file initialization, with each length-prefixed chunk passing through prepareChars and then
 * decodeChars with key 31.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

import jewel.icons.Icon

/**
 * Null until the first getter call, then reused by every later call.
 */
private var _download: ImageVector? = null

val Icon.Download: ImageVector
    get() {
        if (_download != null) {
            return _download!!
        }
        _download =
            ImageVector.Builder(
                name = strings[1],
                defaultWidth = 24.0.dp,
                defaultHeight = 24.0.dp,
                viewportWidth = 24.0f,
                viewportHeight = 24.0f,
            )
                .apply {
                    // With even-odd fill, the two subpaths do not overlap, so both are filled in
                    // full.
                    path(
                        fill = SolidColor(Color(0xFF19191C)),
                        fillAlpha = 1.0f,
                        stroke = null,
                        strokeAlpha = 1.0f,
                        strokeLineWidth = 0.0f,
                        strokeLineCap = StrokeCap.Butt,
                        strokeLineJoin = StrokeJoin.Miter,
                        strokeLineMiter = 4.0f,
                        pathFillType = PathFillType.EvenOdd,
                    ) {
                        // The triangle starts at its apex and goes to the top-left corner at
                        // (3.97, 5), along y = 5 to x = 19.97, and back to the apex.
                        moveTo(11.9727f, 14.0f)
                        lineTo(3.9727f, 5.0f)
                        horizontalLineTo(19.9727f)
                        lineTo(11.9727f, 14.0f)
                        close()
                        // The bar spans x 4 to 20 between y = 17 and y = 19. Its closing edge
                        // returns from (19.9997, 17) to (19.9727, 19).
                        moveTo(19.9727f, 19.0f)
                        horizontalLineTo(3.9997f)
                        verticalLineTo(17.0f)
                        horizontalLineTo(19.9997f)
                        lineTo(19.9727f, 19.0f)
                        close()
                    }
                }
                .build()
        return _download!!
    }

// String table decoded from length-prefixed chunks of the encoded source.
private val strings: Array<String> = run {
    val decoded = arrayOfNulls<String>(2)
    var index = 0
    val encoded = ""
    val length = "".length
    // The first chunk length is 6, from this character code; later lengths come from the character
    // after each chunk.
    var chunkLength = '\u0006'.code
    var offset = -1
    while (true) {
        offset++
        decoded[index++] = decodeChars(31, prepareChars(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) {
            break
        }
        chunkLength = encoded[offset].code
    }
    @Suppress("UNCHECKED_CAST")
    decoded as Array<String>
}

private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Only a single-character chunk has its first character XORed with 0x63 before decoding.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x63).toChar()
    }
    return chars
}

private fun decodeChars(key: Int, chars: CharArray): String {
    for (position in chars.indices) {
        // For example, position 4 uses mask 105, and that character is XORed with 31 xor 105 =
        // 118.
        val mask = when (position % 7) {
            0 -> 38
            1 -> 59
            2 -> 75
            3 -> 29
            4 -> 105
            5 -> 124
            else -> 99
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
    }
    // Interning makes equal decoded strings share one pooled instance.
    return (String(chars) as java.lang.String).intern()
}
