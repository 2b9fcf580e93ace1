/*
 * Wraps an update of an installed tool as a suspend action taking a coroutine scope. Invoking it
 * sends the entry's application type and channel id to the application manager's update call, with
 * no build named, unlike the install action.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import kotlinx.coroutines.CoroutineScope

public class InstalledToolUpdateAction(
  private val applicationManager: ApplicationManager,
  private val entry: ApplicationManagerModelLocalEntryModel
) : suspend (CoroutineScope) -> Unit {
  public override suspend fun invoke(scope: CoroutineScope) {
    // The scope parameter is ignored, and the update runs in the caller's coroutine.
    applicationManager.updateApplication(applicationType = entry.feedItem.applicationType,
        channelId = entry.channelId)
  }

  private companion object {
    private val illegalStateMessage: String = decodeString(26, decodeChars(""))

    private fun decodeChars(encoded: String): CharArray {
      val c = encoded.toCharArray()
      if (c.size < 2) {
        // A one-char input first gets an XOR with 91, matching the mask's last case.
        c[0] = (c[0].code xor 91).toChar()
      }
      return c
    }

    // XORs every char with the key and a repeating seven-value mask.
    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // Key 26 applies 26 xor 4 = 30 at position 0 and 26 xor 91 = 65 at position 6.
        val mask = when (i % 7) {
          0 -> 4
          1 -> 125
          2 -> 109
          3 -> 17
          4 -> 118
          5 -> 25
          else -> 91
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
