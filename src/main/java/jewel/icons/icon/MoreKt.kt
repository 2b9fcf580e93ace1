/*
 * Builds a 24-dp vertical three-dot vector icon on the first read of Icon.More, caches it in a
 * private file-level field and returns that instance on later reads. The Builder's name is slot 0
 * of a string table filled during file initialization. The table's encoded text is split into
 * chunks, the first 4 chars long and each later one sized by the char code before it, and every
 * chunk passes through stringToChars and then decodeString with key 126. Because top-level private
 * declarations are file-scoped, each file keeps its own same-named table, decoder and helper
 * without clashing.
 */
package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.NonZero
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import jewel.icons.Icon

/**
 * Null until the first build, then reused on every read.
 */
private var _more: ImageVector? = null

// Encoded table: each chunk is prefixed by the length of the next one.
private val strings: Array<String?> = run {
    val decoded = arrayOfNulls<String>(2)
    var index = 0
    val encoded = ""
    val length = encoded.length
    // Later chunk lengths come from the char that precedes each chunk.
    var chunkLength = 4
    var position = -1
    while (true) {
        position++
        decoded[index++] = decodeString(126, stringToChars(encoded.substring(position, position + chunkLength)))
        position += chunkLength
        if (position >= length) {
            break
        }
        // A chunk's length is the raw char code, so it can be as large as 65535.
        chunkLength = encoded[position].code
    }
    decoded
}

val Icon.More: ImageVector
    get() {
        // After the first build, reads stop here and nothing is rebuilt.
        if (_more != null) {
            return _more!!
        }
        _more = Builder(name = strings[0]!!, defaultWidth = 24.0.dp, defaultHeight = 24.0.dp, viewportWidth =
                24.0f, viewportHeight = 24.0f).apply {
            // Each path is a filled circle of radius 2 centered on x = 12; the three centers at y
            // = 5, 12 and 19 are 7 units apart.
            path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f,
                    pathFillType = NonZero) {
                moveTo(12.0f, 7.0f)
                // The 1.1046 offset is radius 2 times about 0.5523, the usual control-point
                // factor, so four cubic curves approximate the circle.
                curveTo(13.1046f, 7.0f, 14.0f, 6.1046f, 14.0f, 5.0f)
                curveTo(14.0f, 3.8954f, 13.1046f, 3.0f, 12.0f, 3.0f)
                curveTo(10.8954f, 3.0f, 10.0f, 3.8954f, 10.0f, 5.0f)
                curveTo(10.0f, 6.1046f, 10.8954f, 7.0f, 12.0f, 7.0f)
                close()
            }
            // The middle dot is centered at (12, 12), the viewport's center.
            path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f,
                    pathFillType = NonZero) {
                moveTo(12.0f, 14.0f)
                curveTo(13.1046f, 14.0f, 14.0f, 13.1046f, 14.0f, 12.0f)
                curveTo(14.0f, 10.8954f, 13.1046f, 10.0f, 12.0f, 10.0f)
                curveTo(10.8954f, 10.0f, 10.0f, 10.8954f, 10.0f, 12.0f)
                curveTo(10.0f, 13.1046f, 10.8954f, 14.0f, 12.0f, 14.0f)
                close()
            }
            // The bottom dot is centered at (12, 19), mirroring the top dot across y = 12.
            path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f,
                    pathFillType = NonZero) {
                moveTo(12.0f, 21.0f)
                curveTo(13.1046f, 21.0f, 14.0f, 20.1046f, 14.0f, 19.0f)
                curveTo(14.0f, 17.8954f, 13.1046f, 17.0f, 12.0f, 17.0f)
                curveTo(10.8954f, 17.0f, 10.0f, 17.8954f, 10.0f, 19.0f)
                curveTo(10.0f, 20.1046f, 10.8954f, 21.0f, 12.0f, 21.0f)
                close()
            }
        }
        .build()
        return _more!!
    }

// Decodes a chunk with a rotating XOR mask.
private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The period of 7 means position 8 reuses position 1's mask of 104; at position 0, 126 xor
        // 39 = 89 is XORed into the char.
        val mask = when (index % 7) {
            0 -> 39
            1 -> 104
            2 -> 24
            3 -> 80
            4 -> 40
            5 -> 96
            else -> 19
        }
        // Applying the same XOR again restores the original char.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

private fun stringToChars(text: String): CharArray {
    val chars = text.toCharArray()
    // Only single-char chunks get this extra XOR with 0x13; an empty chunk would fail at chars[0].
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x13).toChar()
    }
    return chars
}
