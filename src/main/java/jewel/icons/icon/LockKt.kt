/*
 * Builds a 16-dp padlock vector icon on the first read of Icon.Lock, stores it in a private
 * file-level field and returns that instance afterwards. Its name is slot 0 of a string table
 * filled at file initialization. The table's encoded text is cut into chunks, the first of fixed
 * length 4 and each later one sized by the char code just before it. Each chunk goes through
 * stringToChars and then decodeString with key 19.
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

private var _lock: ImageVector? = null

// Encoded table: each chunk is prefixed by the length of the next one.
private val strings: Array<String?> = run {
    val decoded = arrayOfNulls<String>(2)
    var index = 0
    val encoded = ""
    val length = encoded.length
    // Only the first chunk length is fixed; each later length is read from the text.
    var chunkLength = 4
    var position = -1
    while (true) {
        position++
        decoded[index++] = decodeString(19, stringToChars(encoded.substring(position, position + chunkLength)))
        position += chunkLength
        if (position >= length) {
            break
        }
        chunkLength = encoded[position].code
    }
    decoded
}

val Icon.Lock: ImageVector
    get() {
        if (_lock != null) {
            return _lock!!
        }
        // The 16x16 viewport matches the 16-dp default size, so one path unit is one dp.
        _lock = Builder(name = strings[0]!!, defaultWidth = 16.0.dp, defaultHeight = 16.0.dp, viewportWidth =
                16.0f, viewportHeight = 16.0f).apply {
            // The keyhole and the inner shackle opening are traced in the opposite direction to
            // this outline, so under NonZero fill they come out as holes.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 4.0f,
                    pathFillType = NonZero) {
                moveTo(12.0f, 6.0f)
                lineTo(12.0f, 3.74f)
                arcTo(3.75f, 3.75f, 0.0f, false, false, 8.26f, 0.0f)
                lineTo(7.74f, 0.0f)
                arcTo(3.75f, 3.75f, 0.0f, false, false, 4.0f, 3.74f)
                lineTo(4.0f, 6.0f)
                lineTo(2.0f, 6.0f)
                // Draws the body's left side, from (2, 6) down to (2, 15).
                verticalLineToRelative(9.0f)
                lineTo(14.0f, 15.0f)
                lineTo(14.0f, 6.0f)
                close()
                moveTo(8.7f, 12.0f)
                // The endpoints are 1.4 apart, which is exactly one diameter for radius 0.7, so
                // the arc is a half circle that rounds off the keyhole's bottom.
                arcToRelative(0.7f, 0.7f, 0.0f, isMoreThanHalf = true, isPositiveArc = true, -1.4f, 0.0f)
                lineTo(7.3f, 8.0f)
                lineTo(8.7f, 8.0f)
                close()
                moveTo(10.6f, 6.0f)
                lineTo(5.4f, 6.0f)
                lineTo(5.4f, 3.74f)
                arcTo(2.34f, 2.34f, 0.0f, false, true, 7.74f, 1.4f)
                // The 0.52 step matches the gap from 7.74 to 8.26 on the outer top edge.
                horizontalLineToRelative(0.52f)
                arcTo(2.34f, 2.34f, 0.0f, false, true, 10.6f, 3.74f)
                close()
            }
        }
        .build()
        return _lock!!
    }

// Decodes a chunk with a rotating XOR mask.
private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 127
            1 -> 101
            2 -> 33
            3 -> 106
            4 -> 91
            5 -> 13
            else -> 35
        }
        // At position 0 the mask is 127, and 19 xor 127 = 108 is XORed into the char.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

private fun stringToChars(text: String): CharArray {
    val chars = text.toCharArray()
    // Only one-char chunks are XORed with 0x23 before masking.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x23).toChar()
    }
    return chars
}
