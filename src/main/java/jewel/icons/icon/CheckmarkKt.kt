/*
 * Builds and caches a 24 by 24 vector icon whose single even-odd path outlines a check mark. The
 * first read of Icon.Checkmark builds it, and later reads return the stored instance. Unlike the
 * other two icon getters shown, it takes its name from entry 0 of the file's string table. The run
 * block fills that table at initialisation via decodeChars and decodeString with seed 72.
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

private var _checkmark: ImageVector? = null

/** Obfuscated string table, decoded once on first access of this file. */
private val strings: Array<String?> = run {
    val result = arrayOfNulls<String>(2)
    var index = 0
    val encoded = ""
    val length = "".length
    // The first chunk length is given here as a character code, 9, since no length character
    // precedes the first chunk.
    var chunkLength = '\t'.code
    var offset = -1
    while (true) {
        offset++
        result[index++] = decodeString(72, decodeChars(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        // Stops once the offset reaches or passes the source length; until then each chunk fills
        // the next slot of result in order.
        if (offset >= length) {
            break
        }
        chunkLength = encoded[offset].code
    }
    result
}

/** Lazily built and cached 24dp vector icon. */
val Icon.Checkmark: ImageVector
    get() {
        if (_checkmark != null) {
            return _checkmark!!
        }
        _checkmark = ImageVector.Builder(
            name = strings[0]!!,
            defaultWidth = 24.0.dp,
            defaultHeight = 24.0.dp,
            viewportWidth = 24.0f,
            viewportHeight = 24.0f,
        ).apply {
            path(
                fill = SolidColor(Color(0xFF19191C)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.EvenOdd,
            ) {
                // The short arm runs from the bottom point (8.416, 20.414) left to (2.293,
                // 14.291). Edges such as (2.293, 14.291) to (3.707, 12.877) differ by 1.414 per
                // axis, giving strokes 2 units thick. The long arm then climbs to (21.209, 4.793).
                moveTo(8.416f, 20.414f)
                lineTo(2.293f, 14.291f)
                lineTo(3.707f, 12.877f)
                lineTo(8.416f, 17.586f)
                lineTo(21.209f, 4.793f)
                lineTo(22.623f, 6.207f)
                lineTo(8.416f, 20.414f)
                close()
            }
        }.build()
        return _checkmark!!
    }

private fun decodeChars(value: String): CharArray {
    val chars = value.toCharArray()
    // Only a one-character chunk has its character XORed with 0x6b.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6b).toChar()
    }
    return chars
}

private fun decodeString(seed: Int, chars: CharArray): String {
    for (position in chars.indices) {
        // Position 7 wraps to remainder 0, giving key 4, so with seed 72 the mask is 72 xor 4 =
        // 76.
        val key = when (position % 7) {
            0 -> 4
            1 -> 79
            2 -> 26
            3 -> 61
            4 -> 93
            5 -> 1
            else -> 107
        }
        chars[position] = (chars[position].code xor (seed xor key)).toChar()
    }
    return String(chars).intern()
}
