/*
 * Renders two body2-styled links side by side with a fixed gap between them. The first link is the
 * troubleshooting entry, and its click handler comes from actionOnClick with the statistics
 * manager and the troubleshoot callback. The second is the manual-authentication entry, and its
 * handler comes from manualOnClick with the account provider. Both labels are taken from a string
 * table that the companion object builds once and are then translated through I18n.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.manager.StatisticsManager
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.xnap.commons.i18n.I18n

private class AuthenticatingCardLambda(
  private val i18n: I18n,
  private val statisticsManager: StatisticsManager,
  private val onTroubleshootRequest: () -> Unit,
  private val jba: JetBrainsAccountProvider
) {
  @Composable
  operator fun invoke(scope: RowScope) {
    // The result is only checked after both links are emitted; when it is null, the composer skips
    // to the end of the current group.
    val screens = screenFlags()
    val troubleshootText: String = run {
      // Index 2 of the decoded table is the source text passed to tr for the troubleshooting
      // label.
      val raw = i18n.tr(strings[2])
      raw
    }
    Link(
          text = troubleshootText,
          onClick = actionOnClick(statisticsManager, onTroubleshootRequest),
          style = MaterialTheme.typography.body2
        )

        Spacer(modifier = Modifier.width(2.5.unit))

        val manualAuthText: String = run {
      // Index 1 of the same table feeds the manual-authentication label.
      val raw = i18n.tr(strings[1])
      raw
    }
    Link(
          text = manualAuthText,
          onClick = manualOnClick(jba),
          style = MaterialTheme.typography.body2
        )
    if (screens == null) {
      currentComposer.skipToGroupEnd()
    }
  }

  private companion object {
    // Decodes the two packed, XOR-encrypted string blobs into one table.
    private val strings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      // The index keeps running across both blobs, so the second blob's entries follow the
      // first's, and the two together fill at most five slots.
      val out = arrayOfNulls<String>(5)
      var index = 0
      val blobs = arrayOf("", "")
      val firstLengths = charArrayOf('\u000c', '\u0013')
      val keys = intArrayOf(75, 15)
      for (b in blobs.indices) {
        val blob = blobs[b]
        var chunkLength = firstLengths[b].code
        var pos = 0
        // The loop stops once pos reaches or passes the end of the blob after a chunk has been
        // consumed.
        while (true) {
          out[index++] = decrypt(keys[b], toChars(blob.substring(pos, pos + chunkLength)))
          pos += chunkLength
          if (pos >= blob.length) break
          chunkLength = blob[pos].code
          pos++
        }
      }
      @Suppress("UNCHECKED_CAST")
      return out as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      // A single-char chunk gets an extra XOR with 0x61 before the positional decrypt.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x61).toChar()
      }
      return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every 7 positions, and each char is XORed with key xor mask. For
        // example, with key 75 at i=8, 8%7=1 gives mask 78, and 75 xor 78 = 5.
        val mask = when (i % 7) {
          0 -> 17
          1 -> 78
          2 -> 20
          3 -> 72
          4 -> 120
          5 -> 121
          else -> 97
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
