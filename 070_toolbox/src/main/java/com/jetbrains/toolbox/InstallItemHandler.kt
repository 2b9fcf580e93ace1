/*
 * Pipeline step that, when an item is cancelled, runs the supplied action with the item's
 * descriptor and the dialog parameters from its signature. Items whose descriptor has no signature
 * dialog are skipped silently. Before acting, cancelItem scans the manager's installed items. If
 * another entry has the same name and a different channel path and is not installing, it logs and
 * returns without running the action. Otherwise it logs and awaits the action. The log texts and
 * the label come from a string table that the companion builds when the class loads.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.DialogParams
import com.jetbrains.toolbox.model.PluginDescriptor
import org.tinylog.kotlin.Logger

class InstallItemHandler(
  private val session: ItemInstallManager,
  private val action: suspend (PluginDescriptor, DialogParams?) -> Unit,
) : PipelineHandler() {
  override val label: String
    get() = strings[4]

  override suspend fun cancelItem(item: InstalledItem) {
    val descriptors = ProtocolMessage.descriptors
    val descriptor = item.item
    val dialog = descriptor.signature?.dialog
    // A missing signature and a signature without a dialog both end here, with no log and no
    // action.
    if (dialog == null) return

    for (installed in session.installedItems) {
      // Example: cancelling X on channel A while X on channel B is installed and idle stops here;
      // an X on channel A, or an X that is still installing, does not.
      if (installed.name == item.name && installed.channelPath != item.channelPath && !installed.isInstalling) {
        Logger.info(strings[3] + item.name)
        return
      }
      if (descriptors != null) break
    }

    Logger.info(strings[5] + item.name + strings[0])
    // action suspends, so cancelItem finishes only after the action does, and any exception the
    // action throws reaches the caller.
    action(descriptor, dialog)
  }

  companion object {
    private val strings: Array<String> = initStrings()

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    private fun initStrings(): Array<String> {
      val result = arrayOfNulls<String>(6)
      var count = 0
      var source = ""
      var length = source.length
      var chunkLength = 31
      var index = -1
      var key = 119
      var secondPart = false
      while (true) {
        index++
        result[count++] = decode(key, toKeyChars(source.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < length) {
          chunkLength = source[index].code
          continue
        }
        if (secondPart) break
        // the table continues with a second encoded block and another key
        source = ""
        length = source.length
        chunkLength = 18
        index = -1
        key = 118
        secondPart = true
      }
      return result as Array<String>
    }

    @JvmStatic
    private fun toKeyChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1a).toChar()
      }
      return chars
    }

    // Decodes one entry of the obfuscated string table.
    @JvmStatic
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // Key 119 at position 0 gives mask 86 and XOR value 33; the second block's key 118 gives
        // 32 at that position.
        val mask = when (index % 7) {
          0 -> 86
          1 -> 83
          2 -> 19
          3 -> 115
          4 -> 88
          5 -> 27
          else -> 26
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
