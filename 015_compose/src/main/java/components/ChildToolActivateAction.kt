/*
 * Packages activating a tool together with one item to open as a deferred suspend action. Invoking
 * it reads the application type from the tool's feed item and the tool's channel id, and passes
 * the open item's feed item to the application manager. The companion holds a message built by XOR
 * when it is initialized.
 */
package components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import kotlinx.coroutines.CoroutineScope

public class ChildToolActivateAction(
  private val applicationManager: ApplicationManager,
  private val tool: ApplicationManagerModelLocalEntryModel,
  private val openItem: ToolOpenItem
) : suspend (CoroutineScope) -> Unit {
  public override suspend fun invoke(scope: CoroutineScope) {
    // This passes a non-null item, taken from openItem.feedItem rather than from openItem itself;
    // InstalledToolActivateAction passes null here instead.
    applicationManager.activateApplication(applicationType = tool.feedItem.applicationType,
        channelId = tool.channelId, openItem = openItem.feedItem)
  }

  private companion object {
    private val illegalStateMessage: String = decodeString(97, decodeChars(""))

    private fun decodeChars(encoded: String): CharArray {
      val c = encoded.toCharArray()
      // A one-char input is first XORed with 31, the same value as the mask's last case.
      if (c.size < 2) {
        c[0] = (c[0].code xor 31).toChar()
      }
      return c
    }

    // XORs every char with the key and a repeating seven-value mask.
    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // With key 97, position 0 applies 97 xor 84 = 53 and position 6 applies 97 xor 31 = 126.
        val mask = when (i % 7) {
          0 -> 84
          1 -> 52
          2 -> 70
          3 -> 35
          4 -> 85
          5 -> 33
          else -> 31
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
