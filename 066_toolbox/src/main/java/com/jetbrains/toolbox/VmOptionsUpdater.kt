/*
 * Keeps an installed item's vm options file in line with its item model. applyVmOptions records
 * what the file and the default vm options currently hold into model.vmOptionsInfo.
 * applyVmOptionsAsync writes back any recorded value that now differs and refreshes the item after
 * each write. The companion's string tables, filled by its two init blocks before any member can
 * run, supply every message, key and suffix by fixed index.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.cache.ProxyResolver
import com.jetbrains.toolbox.serialization.AppInfo
import com.jetbrains.toolbox.serialization.ErrorInfo
import com.jetbrains.toolbox.serialization.ItemModel
import com.jetbrains.toolbox.serialization.LocalItem
import org.tinylog.kotlin.Logger
import java.io.File

class VmOptionsUpdater(
  private val repository: ChannelSettings,
  private val settings: ProxyResolver
) : ItemUpdater {

  /**
   * Does nothing when there is no platform data or its vmOptionsPath is empty. Otherwise it stores
   * the sibling file's primary value, the default platform version and the derived path together
   * in one ErrorInfo.
   */
  override fun applyVmOptions(item: InstalledItem, model: ItemModel) {
    val platformData = item.details.platformData
    if (platformData != null) {
      val vmoptionsPath = platformData.vmOptionsPath
      if (vmoptionsPath.isEmpty())
        return

      val messagePrefix = strings[2]
      // Any load failure is rethrown through ErrorReporter with the original exception as its
      // cause, so the model is never updated from a partly read file.
      val vmOptions = try {
        loadVmOptions(item)
      } catch (e: Throwable) {
        ErrorReporter.throwWithCause(messagePrefix + strings[13] + e.message, e)
      }
      val platformVersion = getPlatformVersion(platformData)
      val vmOptionsPath = resolveVmOptionsPath(vmOptions)

      model.vmOptionsInfo = ErrorInfo(vmOptions.primary, platformVersion, vmOptionsPath)
    }
  }

  override suspend fun applyVmOptionsAsync(item: InstalledItem, model: ItemModel) {
    // The settings are saved back unchanged before the file is touched, and a failure here stops
    // the update before any vm options edit.
    val itemSettings = repository.loadSettings(item)
    try {
      repository.saveSettings(item, itemSettings)
    } catch (e: Throwable) {
      ErrorReporter.throwWithCause(strings[10] + e.message, e)
    }

    val file = VmOptionsPaths.getSiblingFile(item)
    if (!file.exists()) {
      ErrorReporter.throwWithCause(strings[12] + file)
    }

    // Both comparisons below use this one snapshot, taken before either edit. The path check
    // therefore reads the file's values from before the ValueSetter write.
    val vmOptions = loadVmOptions(item)
    val platformVersion = vmOptions.primary
    val current = model.vmOptionsInfo
    if (current != null) {
      val currentPlatformVersion = current.platformVersion
      if (currentPlatformVersion != null) {
        val targetPlatformVersion = currentPlatformVersion
        // For example, if the file holds a different primary value than the recorded
        // platformVersion, the recorded value is written and the item is refreshed. When they
        // match, nothing is written.
        if (platformVersion != targetPlatformVersion) {
          Logger.info(strings[5] + platformVersion + strings[6] + targetPlatformVersion)
          VmOptionsPaths.editVmOptions(file, ValueSetter(targetPlatformVersion))
          ItemInstallHandler.refreshItem(item, settings)
        }

        val vmOptionsPath = resolveVmOptionsPath(vmOptions)
        val targetVmOptionsPath = model.vmOptionsInfo?.vmOptionsPath
        if (vmOptionsPath != targetVmOptionsPath) {
          Logger.info(strings[16] + vmOptionsPath + strings[0] + targetVmOptionsPath)
          VmOptionsPaths.editVmOptions(file, PathConfigurator(targetVmOptionsPath))
          ItemInstallHandler.refreshItem(item, settings)
        }

        return
      }
    }

    // This is reached only when the model has no vmOptionsInfo or its platformVersion is null. In
    // that case applyVmOptions has not recorded usable values.
    ErrorReporter.throwWithCause(strings[4])
  }

  private fun loadVmOptions(localItem: InstalledItem): ConfigFile {
    val file = VmOptionsPaths.getSiblingFile(localItem)
    return ConfigFile.loader.load(file)
  }

  private fun getPlatformVersion(platformData: AppInfo): String {
    val defaultVmOptions = platformData.defaultVmOptions
    // Falls back to table entry 11, after logging, when the default vm options yield no primary
    // value.
    return ConfigFile.loader.load(defaultVmOptions).primary ?: run {
      Logger.c(strings[14] + defaultVmOptions)
      strings[11]
    }
  }

  /**
   * Reads two keys from the file. commonCanonicalPath returns "" unless both are present and each
   * matches the shared prefix plus its expected suffix.
   */
  private fun resolveVmOptionsPath(vmoptions: ConfigFile): String {
    val pathVersion = vmoptions.get(strings[15])
    val pathPlugins = vmoptions.get(strings[17])
    return VmOptionsPaths.commonCanonicalPath(pathVersion, pathPlugins)
  }

  companion object PathNormalizer {
    private lateinit var strings: Array<String>
    private lateinit var pathStrings: Array<String>

    /**
     * A missing sibling file is only logged, not thrown, so OS integration silently skips items
     * without vm options.
     */
    fun addToOsIntegration(entry: LocalItem, osIntegrationManager: ToolboxInstaller) {
      val file = VmOptionsPaths.getSiblingFile(entry.item)
      if (!file.exists()) {
        Logger.c(pathStrings[0] + file)
        return
      }

      val absolutePath = file.absolutePath
      osIntegrationManager.openFile(absolutePath)
    }

    /**
     * Always resolves to the canonical path. On Windows that result is then passed through a
     * replace using table entry 6.
     */
    fun normalizePath(path: File): String {
      val result: String
      if (OsType.isWindows()) {
        val canonicalPath = path.canonicalPath
        result = canonicalPath.replace("", pathStrings[6])
      } else
        result = path.canonicalPath
      return result
    }

    // Decodes the updater's string table in two passes.
    init {
      // Fills the 18-entry table that the instance methods index into, up to entry 17. The first
      // pass uses key 100 and the second pass uses key 53.
      val decoded = Array(18) { "" }
      var next = 0
      var data = ""
      var dataLength = data.length
      var chunk: String
      var chars: CharArray
      var secondPart: Boolean
      var pos = -1
      var chunkLength = 4
      l1@ while (true) {
        var key = 100
        chunk = data.substring(++pos, pos + chunkLength)
        secondPart = false
        while (true) {
          chars = chunk.toCharArray()
          if (chars.size < 2)
            chars[0] = (chars[0].code xor 107).toChar()

          val size = chars.size
          var j = 0
          while (size > j) {
            val ch = chars[j]
            val slot = j % 7
            val mask = when (slot) {
              0 -> 76
              1 -> 108
              2 -> 13
              3 -> 13
              4 -> 127
              5 -> 113
              else -> 107
            }
            val mix = key xor mask

            j += 1
            chars[j - 1] = (ch.code xor mix).toChar()
          }
          val value = String(chars).intern()
          decoded[next++] = value
          pos += chunkLength
          if (secondPart) {
            if (pos < dataLength) {
              chunkLength = data[pos].code
            } else {
              strings = decoded
              break@l1
            }
          } else {
            if (pos < dataLength) {
              chunkLength = data[pos].code
              continue@l1
            }
            data = ""
            dataLength = data.length
            chunkLength = 27
            pos = -1
          }
          key = 53
          chunk = data.substring(++pos, pos + chunkLength)
          secondPart = true
        }
      }
    }

    // Decodes the path helper's string table in two passes.
    init {
      // Fills the 8-entry pathStrings table used by addToOsIntegration and normalizePath. It uses
      // the same chunk and length-marker layout as the other table, but with its own masks and
      // keys.
      val decoded = Array(8) { "" }
      var next = 0
      var data = ""
      var dataLength = data.length
      var chunk: String
      var chars: CharArray
      var secondPart: Boolean
      var pos = -1
      var chunkLength = 39
      l1@ while (true) {
        var key = 69
        chunk = data.substring(++pos, pos + chunkLength)
        secondPart = false
        while (true) {
          chars = chunk.toCharArray()
          if (chars.size < 2)
            chars[0] = (chars[0].code xor 4).toChar()

          val size = chars.size
          var j = 0
          while (size > j) {
            val ch = chars[j]
            val slot = j % 7
            val mask = when (slot) {
              0 -> 88
              1 -> 124
              2 -> 60
              3 -> 117
              4 -> 86
              5 -> 8
              else -> 4
            }
            val mix = key xor mask

            j += 1
            chars[j - 1] = (ch.code xor mix).toChar()
          }
          val value = String(chars).intern()
          decoded[next++] = value
          pos += chunkLength
          if (secondPart) {
            if (pos < dataLength) {
              chunkLength = data[pos].code
            } else {
              pathStrings = decoded
              break@l1
            }
          } else {
            if (pos < dataLength) {
              chunkLength = data[pos].code
              continue@l1
            }
            data = ""
            dataLength = data.length
            chunkLength = 2
            pos = -1
          }
          key = 6
          chunk = data.substring(++pos, pos + chunkLength)
          secondPart = true
        }
      }
    }
  }
}
