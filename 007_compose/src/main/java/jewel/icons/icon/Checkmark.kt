/*
 * Supplies a 24 by 24 checkmark vector icon as an extension property on Icon, building it on first
 * read and caching it in a file-level variable. The icon name is taken from a small string table
 * that is decoded once, when the file's class loads. When controlFlowKeys returns null, the call
 * that builds the icon also calls Screen.resetControlFlow.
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
import com.jetbrains.toolbox.ui.navigation.Screen

/**
 * Null until the getter first runs; after that it holds the one built vector that every later call
 * returns.
 */
private var _checkmark: ImageVector? = null

// Packed strings, split into length-prefixed chunks and decoded once at class load.
private val checkmarkStrings: Array<String> = run {
    val decoded = Array(2) { "" }
    var index = 0
    val encoded = ""
    val length = "".length
    var chunkLength = 9
    // Starts at -1 so the first increment lands on index 0. After each chunk, the character at
    // offset is read as the next chunk's length, and the next increment steps past it.
    var offset = -1
    while (true) {
        offset++
        decoded[index++] = decodeCheckmarkString(94, checkmarkChars(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) {
            break
        }
        chunkLength = encoded[offset].code
    }
    decoded
}

private fun checkmarkChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        // Only one-character chunks get this extra XOR before the position-based decoding.
        chars[0] = (chars[0].code xor 0xa).toChar()
    }
    return chars
}

private fun decodeCheckmarkString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask repeats every seven positions, so index 8 uses the same mask as index 1. Each
        // character is XORed with key xor mask.
        val mask = when (i % 7) {
            0 -> 127
            1 -> 95
            2 -> 65
            3 -> 82
            4 -> 15
            5 -> 86
            else -> 10
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

val Icon.Checkmark: ImageVector
    get() {
        // This is read before the cache check, but cached calls return at the next line. So the
        // reset below can only run on the call that builds the icon.
        val flowKeys: IntArray? = controlFlowKeys()
        if (_checkmark != null) {
            return _checkmark!!
        }
        _checkmark = ImageVector.Builder(
            name = checkmarkStrings[0],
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
                // The check is one closed polygon. Each arm's two long edges are offset by (1.414,
                // -1.414) or (1.414, 1.414), a distance of 2, so each arm is 2 units thick.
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

        val vector = _checkmark!!
        if (flowKeys == null) {
            Screen.resetControlFlow(arrayOfNulls<Screen>(5))
        }
        return vector
    }
