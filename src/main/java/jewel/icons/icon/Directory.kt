/*
 * Builds and caches a 24 by 24 dp Compose vector: one closed, opaque near-black shape that is a
 * rectangle with two rounded bottom corners, whose top edge sits at y = 6 on the left and y = 9 on
 * the right, joined by a diagonal. The Icon.Directory getter creates the ImageVector on first
 * access, names it from slot 0 of the file-private string table, and keeps it in _directory for
 * every later read. That table is filled once when the file initializes, by reading
 * length-prefixed chunks and passing each through prepareChars and then decodeChars.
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
 * Holds the built vector; it is null until the getter first runs, and after that the getter
 * returns it without rebuilding.
 */
private var _directory: ImageVector? = null

val Icon.Directory: ImageVector
    get() {
        if (_directory != null) {
            return _directory!!
        }
        _directory =
            ImageVector.Builder(
                name = strings[0],
                defaultWidth = 24.0.dp,
                defaultHeight = 24.0.dp,
                viewportWidth = 24.0f,
                viewportHeight = 24.0f,
            )
                .apply {
                    // Even-odd fill with no stroke; the one closed subpath has no inner contour,
                    // so the fill rule cuts no hole here.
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
                        moveTo(
                            x = 10.5f,
                            y = 6.0f,
                        )
                        horizontalLineTo(4.0f)
                        verticalLineTo(17.0f)
                        // Control points 1.1046 units from the corner approximate a quarter circle
                        // of radius 2 (0.5523 × 2), rounding the corner from (4, 17) to (6, 19).
                        curveTo(
                            x1 = 4.0f,
                            y1 = 18.1046f,
                            x2 = 4.8954f,
                            y2 = 19.0f,
                            x3 = 6.0f,
                            y3 = 19.0f,
                        )
                        horizontalLineTo(18.0f)
                        curveTo(
                            x1 = 19.1046f,
                            y1 = 19.0f,
                            x2 = 20.0f,
                            y2 = 18.1046f,
                            x3 = 20.0f,
                            y3 = 17.0f,
                        )
                        verticalLineTo(9.0f)
                        // The right part of the top edge runs at y = 9 back to x = 12, then rises
                        // diagonally to the start point (10.5, 6), so the left part stands 3 units
                        // higher.
                        horizontalLineTo(12.0f)
                        lineTo(10.5f, 6.0f)
                        close()
                    }
                }
                .build()
        return _directory!!
    }

// String table decoded from length-prefixed chunks of the encoded source.
private val strings: Array<String> = run {
    val decoded = arrayOfNulls<String>(2)
    var index = 0
    val encoded = ""
    val length = "".length
    // The first chunk's length is this character's code, 9; each later length is read from the
    // character that follows the previous chunk.
    var chunkLength = '\t'.code
    var offset = -1
    while (true) {
        // offset starts at -1, so the first chunk starts at index 0; on later passes this step
        // skips the length character that was just read.
        offset++
        decoded[index++] = decodeChars(94, prepareChars(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= length) {
            break
        }
        chunkLength = encoded[offset].code
    }
    @Suppress("UNCHECKED_CAST")
    decoded as Array<String>
}

/**
 * Only a chunk shorter than two characters is changed here, by XOR of its first character with
 * 0x5c; longer chunks go to decodeChars unchanged.
 */
private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5c).toChar()
    }
    return chars
}

private fun decodeChars(key: Int, chars: CharArray): String {
    for (position in chars.indices) {
        // The mask repeats every 7 positions. For example, position 8 gives 8 % 7 = 1 and mask 71,
        // so that character is XORed with 94 xor 71 = 25.
        val mask = when (position % 7) {
            0 -> 66
            1 -> 71
            2 -> 14
            3 -> 97
            4 -> 106
            5 -> 60
            else -> 92
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
    }
    // intern returns the pooled canonical instance, so equal decoded texts share one String
    // object.
    return (String(chars) as java.lang.String).intern()
}
