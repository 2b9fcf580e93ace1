/*
 * Reads and writes the IntelliJ part of a tool's settings model through the channel's vmoptions
 * file. generateModelSettingsSection parses that file and fills an IntelliJModel with the current
 * Xmx, the platform's default Xmx and a data location built from two system properties.
 * applyModelSettingsSection re-saves the channel settings, then compares the model against the
 * file as read on entry and edits the file once for each value that differs. After each edit it
 * calls IntelliJSettings.ensureCorrectSettings. The companion holds helpers for opening the file
 * and formatting paths, plus string tables built when the class is initialised.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.IntelliJModel
import com.jetbrains.toolbox.feed.IntelliJPlatformData
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxy

import java.io.File

import org.tinylog.kotlin.Logger

/**
 * channelSettings is used only to reload and re-save settings in apply, and intelliJPluginsProxy
 * only for ensureCorrectSettings after a vmoptions edit.
 */
class IntelliJSettingsModelSectionProvider(private val channelSettings: ChannelSettingsManagerBase,
                                           private val intelliJPluginsProxy: IntelliJPluginsProxy
) : SettingsModelSectionProvider {
  companion object {

    fun openChannelVmOptionsFile(entry: ApplicationManagerModelLocalEntry, osIntegrationManager: OSIntegrationManager) {
      val channelVmOptions = getChannelVmOptionsPath(entry.localItem)
      // When the file is missing, only an error naming the path is logged and no editor is opened.
      if (!channelVmOptions.exists()) {
        Logger.error(companionStrings[0] + channelVmOptions)

        return
      }
      val path = channelVmOptions.absolutePath
      osIntegrationManager.editFile(path)

    }

    // Packed string tables, decoded when the class is initialised
    private val strings: Array<String> = ArrayList<String>().apply {
      // Entries are read by position, so the order of these calls fixes every index used below.
      unpackStrings("", '!'.code, 25, 0x34, intArrayOf(35, 126, 116, 33, 52, 58, 52), this)
      unpackStrings("", ')'.code, 18, 0x34, intArrayOf(35, 126, 116, 33, 52, 58, 52), this)
    }.toTypedArray()

    private val companionStrings: Array<String> = ArrayList<String>().apply {
      unpackStrings("", '\''.code, 46, 0x34, intArrayOf(36, 3, 60, 117, 32, 52, 52), this)
      unpackStrings("", '$'.code, 77, 0x34, intArrayOf(36, 3, 60, 117, 32, 52, 52), this)
    }.toTypedArray()

    private val dataLocationStrings: Array<String> = ArrayList<String>().apply {
      unpackStrings("", '\u0006'.code, 25, 0x28, intArrayOf(61, 98, 9, 56, 13, 52, 40), this)
      unpackStrings("", '\u000b'.code, 87, 0x28, intArrayOf(61, 98, 9, 56, 13, 52, 40), this)
    }.toTypedArray()

    // Each segment is followed by a char holding the length of the next segment
    private fun unpackStrings(blob: String, firstLength: Int, key: Int, singleCharMask: Int, table: IntArray,
                              into: MutableList<String>) {
      // Decodes a segment of length chars at index, then, if input remains, reads the next length
      // from the char that follows and skips it; e.g. lengths 3 then 2 take chars 0–2, read the
      // length at 3, take 4–5 and stop at 6.
      var length = firstLength
      var index = 0
      while (true) {
        into += decodeString(blob.substring(index, index + length), key, singleCharMask, table)
        index += length
        if (index >= blob.length) return
        length = blob[index].code
        index++
      }
    }

    private fun decodeString(segment: String, key: Int, singleCharMask: Int, table: IntArray): String {
      val chars = segment.toCharArray()
      // A one-char segment gets an extra XOR with singleCharMask before the common pass.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
      }
      for (i in chars.indices) {
        // The key is mixed with table entries cycling every 7 positions, so position 8 uses
        // table[1].
        chars[i] = (chars[i].code xor (key xor table[i % 7])).toChar()
      }
      return String(chars).intern()
    }

    fun toNativeSeparatorsInVmOptions(path: File): String {
      // Only on Windows is the canonical path rewritten; elsewhere it is returned unchanged.
      if (OS.isWindows()) {
        // special case for vmoptions
        return (path.canonicalPath.replace("", companionStrings[7]))
      } else {
        return (path.canonicalPath)

      }
    }
  }

  private fun getDataLocation(vmoptions: VmOptionsEditor): String? {
    val config = vmoptions.getSystemProperty(strings[7])
    val system = vmoptions.getSystemProperty(strings[6])
    // Either property may be absent; both are passed on, and the result may be null.
    return  getCommonDataFolder(config, system)
  }


  override fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
   // Without IntelliJ platform data the model is left untouched.
   val platform = item.feedItem.intelliJPlatform ?: return
   try {
   val vmoptions = getActiveVmOptions(item)
    val xmx = vmoptions.getXmx()
    val intelliJModel = IntelliJModel(xmx, getDefaultXmx(platform),
    getDataLocation(vmoptions))
    model.intellij=intelliJModel

   } catch (e:Throwable){
     Logger.debug(e.message)
    }
  }

  override suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
    // The settings are loaded and saved back unchanged; a save failure is reported through
    // errorResult with its message.
    val oldSettings = channelSettings.loadChannelSettings(item )
    try {
      channelSettings.saveChannelSettings(item, oldSettings)
    } catch (e: Throwable) {
      errorResult(strings[0] + e.message, e)
    }
    val channelVmOptions = getChannelVmOptionsPath(item)
    if (!channelVmOptions.exists()) errorResult(strings[14] + channelVmOptions)

    // Read once before any edit, so both comparisons below use the file's contents on entry.
    val oldValue = getActiveVmOptions(item)
    val oldXmx = oldValue.getXmx()
    val newXmx = model.intellij?.xmx ?: errorResult(strings[11])
    if (oldXmx != newXmx) {
      Logger.info(strings[9] + oldXmx + strings[8] + newXmx)
      editVmOptions(channelVmOptions) { vmOptions ->
        vmOptions.setXmx(newXmx)
      }
      IntelliJSettings.ensureCorrectSettings(item, intelliJPluginsProxy)

    }
    val oldDataLocation = getDataLocation(oldValue)
    val newDataLocation = model.intellij?.dataLocation
    // A null new location differs from any non-null old one, so it reaches the clearing branch.
    if (oldDataLocation != newDataLocation ) {
      Logger.info(strings[5] + oldDataLocation + strings[12] + newDataLocation)
      editVmOptions(channelVmOptions) {
        vmOptions ->
        val value = newDataLocation.orEmpty().trim().removeSuffix("")
        // A null or blank location removes three properties instead of setting them.
        if (value.isEmpty()) {
          vmOptions.removeSystemProperty(dataLocationStrings[2])
          vmOptions.removeSystemProperty(dataLocationStrings[4])
          vmOptions.removeSystemProperty(dataLocationStrings[1])
          return@editVmOptions
        }
        // Each property is set to the location plus its own suffix, written in the vmoptions path
        // form.
        vmOptions.setSystemProperty(dataLocationStrings[5],
                                    toNativeSeparatorsInVmOptions(File(value + dataLocationStrings[3])))
        vmOptions.setSystemProperty(dataLocationStrings[6],
                                    toNativeSeparatorsInVmOptions(File(value + dataLocationStrings[9])))
        vmOptions.setSystemProperty(dataLocationStrings[7],
                                    toNativeSeparatorsInVmOptions(File(value + dataLocationStrings[8])))
      }
      IntelliJSettings.ensureCorrectSettings(item, intelliJPluginsProxy)
    }
  }

  private fun getActiveVmOptions(localItem: LocalFeedItem): VmOptionsEditor {
    val channelVmOptions = getChannelVmOptionsPath(localItem)
    return VmOptionsEditor.readVmOptions(channelVmOptions)
  }

  private fun getDefaultXmx(platformData: IntelliJPlatformData): String {
    val content = platformData.vmOptionsContent
    // If the platform's bundled options have no Xmx, a fixed table value is used and the content
    // is logged as an error.
    var xpThough = VmOptionsEditor.fromString(content).getXmx()
    if (xpThough == null) {
      xpThough = strings[2]
      Logger.error(strings[15] + content)
    }
    return xpThough
  }


}
