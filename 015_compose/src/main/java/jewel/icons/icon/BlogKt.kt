/*
 * Builds a 24 by 24 vector icon from three filled paths and caches it in a file-level variable.
 * The first read of Icon.Blog does the building, and later reads return the same ImageVector. The
 * icon's name comes from a two-slot string table. A run block fills that table when the file's
 * properties initialise, passing chunks of a source string through decodeChars and then
 * decodeString. All three paths share one fill colour, no stroke and the nonzero fill rule.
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
 * Holds the built icon. It is null until the getter first runs, and nothing resets it afterwards.
 */
private var _blog: ImageVector? = null

/** Obfuscated string table, decoded once on first access of this file. */
private val strings: Array<String?> = run {
    val result = arrayOfNulls<String>(2)
    var index = 0
    val encoded = ""
    val length = "".length
    var chunkLength = '\u0006'.code
    // Starts at -1 so the first increment lands on 0; each later increment steps past the length
    // character that precedes a chunk.
    var offset = -1
    while (true) {
        offset++
        result[index++] = decodeString(83, decodeChars(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) {
            break
        }
        // The character right after a chunk gives, as its code, the length of the next chunk.
        chunkLength = encoded[offset].code
    }
    result
}

/** Lazily built and cached 24dp vector icon. */
val Icon.Blog: ImageVector
    get() {
        if (_blog != null) {
            return _blog!!
        }
        // Only reached on the first call; storing the result of build() lets the null check above
        // return early on later calls.
        _blog = ImageVector.Builder(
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
                pathFillType = PathFillType.NonZero,
            ) {
                // Outer band: a 2.2-high edge at x 4.1, a curve out to (18.3, 20.1), a 2.2-wide
                // base to x 20.5, then a curve back to the start.
                moveTo(4.1f, 4.0f)
                verticalLineTo(6.2f)
                curveTo(11.6f, 6.8f, 17.5f, 12.7f, 18.3f, 20.1f)
                horizontalLineTo(20.5f)
                curveTo(19.7f, 11.5f, 12.8f, 4.6f, 4.1f, 4.0f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFF19191C)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.NonZero,
            ) {
                // Inner band on the same pattern, starting 6 units lower at y 10.0 with its base
                // running from x 12.3 to 14.5.
                moveTo(4.1f, 10.0f)
                verticalLineTo(12.2f)
                curveTo(8.3f, 12.7f, 11.6f, 16.0f, 12.3f, 20.1f)
                horizontalLineTo(14.5f)
                curveTo(13.8f, 14.8f, 9.5f, 10.5f, 4.1f, 10.0f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFF19191C)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.NonZero,
            ) {
                // Four cubic segments approximate a circle centred at (5.7, 18.7) with radius 2.2,
                // since the path spans x 3.5 to 7.9 and y 16.5 to 20.9.
                moveTo(3.5f, 18.7f)
                curveTo(3.5f, 17.5f, 4.5f, 16.5f, 5.7f, 16.5f)
                curveTo(6.9f, 16.5f, 7.9f, 17.5f, 7.9f, 18.7f)
                curveTo(7.9f, 19.9f, 6.9f, 20.9f, 5.7f, 20.9f)
                curveTo(4.5f, 20.9f, 3.5f, 19.9f, 3.5f, 18.7f)
                close()
            }
        }.build()
        return _blog!!
    }

private fun decodeChars(value: String): CharArray {
    val chars = value.toCharArray()
    // Only a one-character chunk gets this extra XOR on its single character; longer chunks pass
    // through unchanged.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2e).toChar()
    }
    return chars
}

private fun decodeString(seed: Int, chars: CharArray): String {
    for (position in chars.indices) {
        // The key repeats every seven characters; for example, position 9 gives 9 % 7 = 2, so key
        // 34, and with seed 83 the mask is 83 xor 34 = 113.
        val key = when (position % 7) {
            0 -> 98
            1 -> 124
            2 -> 34
            3 -> 97
            4 -> 4
            5 -> 28
            else -> 46
        }
        chars[position] = (chars[position].code xor (seed xor key)).toChar()
    }
    // Interning returns the pooled String instance for equal text.
    return String(chars).intern()
}
