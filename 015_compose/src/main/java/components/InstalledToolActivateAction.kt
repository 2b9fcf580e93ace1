/*
 * Turns activating an already installed tool into a suspend action stored for later use. Invoking
 * it passes the entry's application type and channel id to the application manager with openItem
 * set to null, so no particular item is requested.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import kotlinx.coroutines.CoroutineScope

public class InstalledToolActivateAction(
  private val applicationManager: ApplicationManager,
  private val entry: ApplicationManagerModelLocalEntryModel
) : suspend (CoroutineScope) -> Unit {
  public override suspend fun invoke(scope: CoroutineScope) {
    // Passing null for openItem is the only difference from ChildToolActivateAction's call.
    applicationManager.activateApplication(applicationType = entry.feedItem.applicationType,
        channelId = entry.channelId, openItem = null)
  }

  private companion object {
    private val illegalStateMessage: String = decodeString(43, decodeChars(""))

    private fun decodeChars(encoded: String): CharArray {
      val c = encoded.toCharArray()
      // A one-char input is XORed with 61, matching the mask's last case.
      if (c.size < 2) {
        c[0] = (c[0].code xor 61).toChar()
      }
      return c
    }

    // XORs every char with the key and a repeating seven-value mask.
    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // Key 43 with mask 26 applies 49 at position 0, and positions 7, 14 and so on use that
        // same value.
        val mask = when (i % 7) {
          0 -> 26
          1 -> 42
          2 -> 60
          3 -> 18
          4 -> 42
          5 -> 45
          else -> 61
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
