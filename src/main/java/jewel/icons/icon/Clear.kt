/*
 * Supplies a 24 by 24 clear (X) icon as an extension property on Icon, built on first read and
 * cached in a file-level variable. The vector's name is entry 1 of a string table decoded once at
 * class load, using the same chunked XOR scheme as the other icon files with a different key and
 * masks.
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
 * Stays null until the first getter call builds the vector. Later reads return this instance.
 */
private var _clear: ImageVector? = null

// Packed strings, split into length-prefixed chunks and decoded once at class load.
private val clearStrings: Array<String> = run {
    val decoded = Array(2) { "" }
    var index = 0
    val encoded = ""
    val length = "".length
    var chunkLength = 6
    var offset = -1
    while (true) {
        offset++
        decoded[index++] = decodeClearString(35, clearChars(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) {
            break
        }
        chunkLength = encoded[offset].code
    }
    decoded
}

private fun clearChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xc).toChar()
    }
    return chars
}

private fun decodeClearString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 110
            1 -> 56
            2 -> 47
            3 -> 4
            4 -> 2
            5 -> 72
            else -> 12
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

val Icon.Clear: ImageVector
    get() {
        if (_clear != null) {
            return _clear!!
        }
        // The name comes from entry 1 of the decoded table, and the 24 dp default size matches the
        // 24-unit viewport.
        _clear = ImageVector.Builder(
            name = clearStrings[1],
            defaultWidth = 24.0.dp,
            defaultHeight = 24.0.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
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
                // This traces an X as one polygon with 12 corners, and EvenOdd fill leaves it
                // solid because it does not cross itself. The bars cross at (12, 12). The inner
                // corners 10.586 and 13.414 are 12 minus and plus 1.414, which makes each bar 2
                // units thick.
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
