/*
 * Holds a composable that shows a tooltip area. Its text is the translation of entry 1 of a
 * message table, and its content is the download icon lambda reached through
 * ProjectsListSingletons.lambda_2. The table is built once when the object initializes:
 * decodeTable splits a packed string into segments and passes each one through keyChars and
 * decode.
 */
package components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.i18n
import org.jetbrains.crystal.TooltipArea

internal object ProjectsListLambda3 {
  /**
   * lambda_3 reads index 1, so the table must hold at least two entries.
   */
  private val messages: Array<String> = decodeTable("")

  public val lambda_3: (@Composable() () -> Unit) = {
    TooltipArea(i18n.tr(messages[1]), ProjectsListSingletons.lambda_2)
  }

  // The packed string holds length-prefixed XOR-encoded segments; the first one is 16 chars long.
  private fun decodeTable(packed: String): Array<String> {
    // Has room for exactly two decoded segments.
    val result = Array(2) { "" }
    var count = 0
    val length = packed.length
    var segmentLength = 16
    var index = -1
    // The first pass decodes positions 0 to 15 and moves index to 16. If text remains, the char at
    // 16 gives the next segment's length n, and the next pass decodes positions 17 to 16+n.
    while (true) {
      index++
      result[count++] = decode(16, keyChars(packed.substring(index, index + segmentLength)))
      index += segmentLength
      if (index >= length) {
        break
      }
      segmentLength = packed[index].code
    }
    return result
  }

  private fun keyChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x53).toChar()
    }
    return chars
  }

  private fun decode(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // The key repeats every seven positions, so index 7 reuses index 0's key.
      val key = when (index % 7) {
        0 -> 46
        1 -> 80
        2 -> 82
        3 -> 24
        4 -> 53
        5 -> 35
        else -> 83
      }
      chars[index] = (chars[index].code xor (seed xor key)).toChar()
    }
    return String(chars).intern()
  }
}
