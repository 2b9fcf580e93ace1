/*
 * Supplies a 24 by 24 blog icon as an extension property on Icon, built lazily and cached in a
 * file-level variable. Its name is entry 1 of a string table decoded once at class load. The
 * getter calls no other code in this file besides that table. The shape has three filled subpaths:
 * two concentric arcs and a dot at the lower left.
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
 * Holds the built vector after the first access, so the path construction below runs at most once
 * per load unless this is reset.
 */
private var _blog: ImageVector? = null

// Packed strings, split into length-prefixed chunks and decoded once at class load.
private val blogStrings: Array<String> = run {
    val decoded = Array(2) { "" }
    var index = 0
    val encoded = ""
    val length = "".length
    // This is the length of the first chunk. Each later length comes from the character that
    // follows the previous chunk.
    var chunkLength = 6
    var offset = -1
    while (true) {
        offset++
        decoded[index++] = decodeBlogString(22, blogChars(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) {
            break
        }
        chunkLength = encoded[offset].code
    }
    decoded
}

private fun blogChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x73).toChar()
    }
    return chars
}

private fun decodeBlogString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 106
            1 -> 109
            2 -> 21
            3 -> 38
            4 -> 9
            5 -> 77
            else -> 115
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

val Icon.Blog: ImageVector
    get() {
        if (_blog != null) {
            return _blog!!
        }
        // Because default size and viewport are both 24, one path unit maps to one dp at default
        // size. All three paths share the same opaque fill and NonZero fill rule.
        _blog = ImageVector.Builder(
            name = blogStrings[1],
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
                pathFillType = PathFillType.NonZero,
            ) {
                // The outer arc is a band 2.2 units thick. It starts at the left edge, at x 4.1
                // between y 4 and 6.2, and curves down to the bottom edge, between x 18.3 and 20.5
                // at y 20.1.
                moveTo(4.1f, 4f)
                verticalLineTo(6.2f)
                curveTo(11.6f, 6.8f, 17.5f, 12.7f, 18.3f, 20.1f)
                horizontalLineTo(20.5f)
                curveTo(19.7f, 11.5f, 12.8f, 4.6f, 4.1f, 4.0f)
                close()
            }

            path(
                fill = SolidColor(Color(0xFF19191C)),
                fillAlpha = 1.0f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.NonZero,
            ) {
                // The inner arc has the same 2.2 thickness. It runs from y 10 to 12.2 on the left
                // to x 12.3 to 14.5 at y 20.1.
                moveTo(4.1f, 10f)
                verticalLineTo(12.2f)
                curveTo(8.3f, 12.7f, 11.6f, 16.0f, 12.3f, 20.1f)
                horizontalLineTo(14.5f)
                curveTo(13.8f, 14.8f, 9.5f, 10.5f, 4.1f, 10f)
                close()
            }

            path(
                fill = SolidColor(Color(0xFF19191C)),
                fillAlpha = 1.0f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.NonZero,
            ) {
                // This is a circle of radius 2.2 centered at (5.7, 18.7). It is drawn as four
                // cubic curves through its left, top, right and bottom points.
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
