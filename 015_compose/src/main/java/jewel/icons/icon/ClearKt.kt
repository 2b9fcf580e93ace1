/*
 * Builds a 24 by 24 vector icon from a single even-odd filled outline and caches it in a private
 * variable, so only the first read of Icon.Clear runs the builder. The icon name is entry 1 of a
 * two-slot string table. The run block fills that table when the file initialises, passing chunks
 * of a source string through decodeChars and then decodeString with seed 7.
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
 * Null until the first getter call; afterwards it keeps the built ImageVector, since nothing sets
 * it back.
 */
private var _clear: ImageVector? = null

/** Obfuscated string table, decoded once on first access of this file. */
private val strings: Array<String?> = run {
    val result = arrayOfNulls<String>(2)
    var index = 0
    val encoded = ""
    val length = "".length
    var chunkLength = '\u0006'.code
    var offset = -1
    while (true) {
        offset++
        result[index++] = decodeString(7, decodeChars(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) {
            break
        }
        // Reads the next chunk's length from the character at the current offset; the next loop
        // pass skips that character.
        chunkLength = encoded[offset].code
    }
    result
}

/** Lazily built and cached 24dp vector icon. */
val Icon.Clear: ImageVector
    get() {
        if (_clear != null) {
            return _clear!!
        }
        _clear = ImageVector.Builder(
            name = strings[1]!!,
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
                // Traces the outline of an X whose arms are 2 units thick. Corners such as
                // (19.707, 5.707) and (18.293, 4.293) differ by 1.414 on each axis, which is 2
                // units across. The arms meet at inner corners 1.414 from the centre (12, 12).
                moveTo(19.707f, 5.707f)
                lineTo(18.293f, 4.293f)
                lineTo(12.0f, 10.586f)
                lineTo(5.707f, 4.293f)
                lineTo(4.293f, 5.707f)
                lineTo(10.586f, 12.0f)
                lineTo(4.293f, 18.293f)
                lineTo(5.707f, 19.707f)
                lineTo(12.0f, 13.414f)
                lineTo(18.293f, 19.707f)
                lineTo(19.707f, 18.293f)
                lineTo(13.414f, 12.0f)
                lineTo(19.707f, 5.707f)
                close()
            }
        }.build()
        return _clear!!
    }

private fun decodeChars(value: String): CharArray {
    val chars = value.toCharArray()
    // Applies the extra 0x53 XOR only to a single-character chunk.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x53).toChar()
    }
    return chars
}

private fun decodeString(seed: Int, chars: CharArray): String {
    for (position in chars.indices) {
        // For example, position 8 gives 8 % 7 = 1, so key 5, and with seed 7 the mask is 7 xor 5 =
        // 2.
        val key = when (position % 7) {
            0 -> 113
            1 -> 5
            2 -> 102
            3 -> 35
            4 -> 110
            5 -> 86
            else -> 83
        }
        chars[position] = (chars[position].code xor (seed xor key)).toChar()
    }
    return String(chars).intern()
}
