/*
 * Builds and caches a 24 by 24 dp Compose vector with three subpaths: an outer outline with
 * rounded corners, and two inner regions traced in the opposite winding direction. The NonZero
 * fill rule sums to zero inside those regions and leaves them as holes. The Icon.Documentation
 * getter builds the ImageVector once, names it from slot 1 of the file-private string table, and
 * stores it in _documentation for later reads. The string table is built at file initialization
 * from length-prefixed chunks, each passed through prepareChars and then decodeChars with key 98.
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
 * Stays null until the first getter call; after that the getter returns this cached vector.
 */
private var _documentation: ImageVector? = null

val Icon.Documentation: ImageVector
    get() {
        if (_documentation != null) {
            return _documentation!!
        }
        _documentation =
            ImageVector.Builder(
                name = strings[1],
                defaultWidth = 24.0.dp,
                defaultHeight = 24.0.dp,
                viewportWidth = 24.0f,
                viewportHeight = 24.0f,
            )
                .apply {
                    // NonZero fill depends on winding. The outer contour has a negative shoelace
                    // area, while both inner contours have positive areas, so their winding
                    // numbers cancel to zero and those regions stay unfilled.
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
                        // The outer outline steps from the top edge at y = 3 down to y = 8 at x =
                        // 10, then runs around a left block with rounded bottom corners and a
                        // right block that ends at y = 17.
                        moveTo(17.625f, 3.0001f)
                        lineTo(10.0f, 2.9971f)
                        verticalLineTo(7.9971f)
                        lineTo(3.0f, 8.0001f)
                        verticalLineTo(19.9571f)
                        curveTo(
                            x1 = 3.0f,
                            y1 = 21.0855f,
                            x2 = 4.029f,
                            y2 = 22.0001f,
                            x3 = 5.2984f,
                            y3 = 22.0001f,
                        )
                        horizontalLineTo(12.0079f)
                        curveTo(
                            x1 = 13.2462f,
                            y1 = 22.0001f,
                            x2 = 14.0f,
                            y2 = 21.1008f,
                            x3 = 14.0f,
                            y3 = 20.0001f,
                        )
                        verticalLineTo(17.0001f)
                        horizontalLineTo(18.7466f)
                        curveTo(
                            x1 = 19.9911f,
                            y1 = 17.0001f,
                            x2 = 21.0f,
                            y2 = 16.1034f,
                            x3 = 21.0f,
                            y3 = 14.9971f,
                        )
                        verticalLineTo(6.0001f)
                        lineTo(17.625f, 3.0001f)
                        close()
                        // The second subpath cuts the lower-left hole, which spans x 5 to 12 and y
                        // 10 to 20, with a rounded corner at (10, 15) to (12, 17).
                        moveTo(12.0f, 20.0001f)
                        lineTo(5.0f, 19.9571f)
                        verticalLineTo(9.9971f)
                        horizontalLineTo(10.0f)
                        verticalLineTo(14.9971f)
                        curveTo(
                            x1 = 10.0f,
                            y1 = 16.1016f,
                            x2 = 10.7574f,
                            y2 = 17.0001f,
                            x3 = 12.0f,
                            y3 = 17.0001f,
                        )
                        verticalLineTo(20.0001f)
                        close()
                        // The third subpath cuts a notched rectangle spanning x 12 to 19 and y 5
                        // to 15. Its top edge at x 15.375 meets the diagonal of the outer outline.
                        moveTo(15.375f, 5.0001f)
                        verticalLineTo(8.0001f)
                        horizontalLineTo(19.0f)
                        verticalLineTo(15.0001f)
                        horizontalLineTo(12.0f)
                        verticalLineTo(5.0001f)
                        horizontalLineTo(15.375f)
                        close()
                    }
                }
                .build()
        return _documentation!!
    }

// String table decoded from length-prefixed chunks of the encoded source.
private val strings: Array<String> = run {
    val decoded = arrayOfNulls<String>(2)
    var index = 0
    val encoded = ""
    val length = "".length
    // Code 6 is the length of the first chunk; later lengths are read from the encoded character
    // that follows each chunk.
    var chunkLength = '\u0006'.code
    var offset = -1
    while (true) {
        // Advancing from -1 puts the first read at index 0, and later reads one past the length
        // character.
        offset++
        decoded[index++] = decodeChars(98, prepareChars(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        // The loop stops once offset reaches length, so a chunk is never started at or past that
        // bound.
        if (offset >= length) {
            break
        }
        chunkLength = encoded[offset].code
    }
    // The cast does not check elements; any slot the loop did not fill stays null.
    @Suppress("UNCHECKED_CAST")
    decoded as Array<String>
}

private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Only a chunk of fewer than two characters gets its first character XORed with 0x19.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x19).toChar()
    }
    return chars
}

private fun decodeChars(key: Int, chars: CharArray): String {
    for (position in chars.indices) {
        // Positions 5 and 6 share mask 25. For example, position 3 gives mask 12, so that
        // character is XORed with 98 xor 12 = 110.
        val mask = when (position % 7) {
            0 -> 12
            1 -> 106
            2 -> 53
            3 -> 12
            4 -> 5
            5 -> 25
            else -> 25
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
    }
    return (String(chars) as java.lang.String).intern()
}
