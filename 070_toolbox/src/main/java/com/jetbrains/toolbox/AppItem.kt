package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PluginDescriptor
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.util.Comparator

/**
 * Data class that represents an item of a channel
 * @property channel Channel whose item it is
 * @property installPath Path to the item
 * @property appPath Path to the item's file
 * @property isDetected Whether the item was detected
 * @property windowsUninstallerFile Path to uninstaller on Windows
 * @property isUpdated Whether the item was updated
 * @property title Title of the item
 */
data class AppItem(
  override val item: PluginDescriptor,
  val channel: ChannelKey,
  val installPath: String,
  private val appPath: String,
  val isDetected: Boolean = false,
  val windowsUninstallerFile: String? = null,
  val isUpdated: Boolean = false,
  val title: String = ""
) : ImageItem {
  val name: String
    get() = item.name

  val version: String
    get() = item.version

  /**
   * Uninstaller file inside [path], or inside [installPath] when no path is given
   */
  fun getUninstaller(path: String? = null): File {
    return FACTORY.getUninstaller(File(path ?: installPath))
  }

  override val file: File
    get() = File(appPath)

  val channelPath: String
    get() = channel.path

  val isCompatible: Boolean get() = IconExporter.isCompatible(this)

  val isReady: Boolean
    get() =
      channel.path.isNotEmpty() && installPath.isNotEmpty() && item.isUsable

  val isNotDetected: Boolean
    get() = !isDetected

  fun toShortString(): String {
    return "${strings[2]}$channelPath${strings[5]}${item.id}}"
  }

  fun toJson(cutIcons: Boolean = false): JsonObject {
    return item.toJson(cutIcons)
  }

  /**
   * Copy of this item with the given update flag; the title is reset
   */
  fun withUpdated(isUpdated: Boolean): AppItem {
    return AppItem(item, channel, installPath, appPath, isDetected, windowsUninstallerFile, isUpdated)
  }

  fun hasSameInstallPath(other: AppItem): Boolean {
    return installPath == other.installPath
  }

  override fun toString(): String {
    return "${strings[3]}${item.name} ${item.version} $installPath"
  }

  companion object {
    private val strings: Array<String?> = decodeStrings()

    val FACTORY = AppItemFactory()
    val COMPARATOR: Comparator<AppItem>
      get() = FACTORY.comparator

    /**
     * Unpacks the masked string table: two packed segments, each a run of chunks
     * where every chunk after the first is preceded by a char holding its length
     */
    private fun decodeStrings(): Array<String?> {
      val out = arrayOfNulls<String>(9)
      val count = decodeSegment("", 5, 61, out, 0)
      decodeSegment("", 10, 94, out, count)
      return out
    }

    private fun decodeSegment(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var pos = -1
      while (true) {
        pos++
        out[count++] = unmask(key, flipSingle(packed.substring(pos, pos + length)))
        pos += length
        if (pos >= packed.length) return count
        length = packed[pos].code
      }
    }

    private fun flipSingle(s: String): CharArray {
      val cs = s.toCharArray()
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x71).toChar()
      }
      return cs
    }

    private fun unmask(key: Int, cs: CharArray): String {
      for (i in cs.indices) {
        val mask = when (i % 7) {
          0 -> 3
          1 -> 31
          2 -> 57
          3 -> 114
          4 -> 68
          5 -> 119
          else -> 113
        }
        cs[i] = (cs[i].code xor (key xor mask)).toChar()
      }
      return String(cs).intern()
    }
  }
}
