/*
 * Provides RoundShape, whose outline is its bounds with corner radius half the width, and whose
 * text form comes from a three-entry string table built once at load. Each packed chunk passes
 * through flipSingleChar, then unscramble, before being stored.
 */
package compose.components.decorations

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

private val roundShapeKeys = intArrayOf(19, 60, 93, 109, 55, 120, 89)

// Strings are stored scrambled as length-prefixed chunks and decoded once on load.
@Suppress("UNCHECKED_CAST")
private val roundShapeStrings: Array<String> = run {
  val packed = ""
  val table = arrayOfNulls<String>(3)
  var count = 0
  // The first chunk has no length prefix, so its length starts at 15; each later length is read
  // from the char just before its chunk, which the increment then skips.
  var chunkLength = 0x0f
  var position = -1
  while (true) {
    position++
    table[count++] = unscramble(14, flipSingleChar(packed.substring(position, position + chunkLength)))
    position += chunkLength
    if (position >= packed.length) break
    chunkLength = packed[position].code
  }
  table as Array<String>
}

private fun flipSingleChar(text: String): CharArray {
  val chars = text.toCharArray()
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor 0x59).toChar()
  }
  return chars
}

private fun unscramble(key: Int, chars: CharArray): String {
  for (index in chars.indices) {
    // The key cycles every seven chars, so index 7 reuses the first entry.
    chars[index] = (chars[index].code xor (key xor roundShapeKeys[index % 7])).toChar()
  }
  return String(chars).intern()
}

val RoundShape: Shape = object : Shape {
  override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline.Rounded {
    // For width 100 the radius is 50 on both axes, whatever the height.
    return Outline.Rounded(RoundRect(size.toRect(), CornerRadius(size.width / 2)))
  }

  override fun toString(): String {
    return roundShapeStrings[2]
  }
}
