/*
 * Keeps a product's vmoptions file in step with its defaults: it seeds a backup folder from an
 * earlier install, strips incompatible options, applies proxy arguments and raises memory settings
 * to the default template. `applyPreviousItem` and `overwriteVmoptions` both end in
 * `refreshVmoptions`, which runs removal, proxy and upgrade in that order. Each of these steps
 * loads the file from disk and saves it before the next one reads it. `mergeVmoptions` reconciles
 * user edits with old and new default contents. Option keys and log text come from a string table
 * built once, when the object is initialised.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

object VmOptionsPatcher {

  /**
   * Built once, when the object is first used; the rest of the object reads entries by fixed
   * index, so each index must stay tied to its meaning.
   */
  private val strings = buildStrings()

  /**
   * Checks and removes incompatible vmoptions, applies the proxy parameters and also edits the memory parameters
   * if they do not exist or are less than required.
   * @param item item whose vmoptions are updated
   * @param previous item whose folder is copied when the item has none yet
   */
  fun applyPreviousItem(item: ChannelItem,
                        previous: ChannelItem?,
                        proxy: ProxyResolver) {
    val predicate = SerializableBase.decodedStrings

    val backupFolder = VmOptionsPaths.getBackupFile(item)

    // A source is copied only when the backup folder is missing; if no source exists the folder
    // stays missing and the else branch below runs.
    if (!backupFolder.isDirectory) {
      findSourceDirectory(item, previous)?.let {
        // Files.createDirectory throws if the folder's parent does not exist.
        Files.createDirectory(backupFolder.toPath())
        copyDirectory(it, backupFolder)
      }
    }

    if (backupFolder.isDirectory) {
      VmOptionsPaths.editVmOptions(VmOptionsPaths.getSiblingFile(item),
          FileAttributeSetter(backupFolder))
      if (predicate != null) {
        VmOptionsPaths.editVmOptions(VmOptionsPaths.getSiblingFile(item),
            ReleaseAction)
      }
    }
    else {
      VmOptionsPaths.editVmOptions(VmOptionsPaths.getSiblingFile(item),
          ReleaseAction)
    }

    // Ends with a refresh, which dereferences appInfo with !!, so an item without appInfo throws
    // here.
    refreshVmoptions(item, proxy)
  }

  private fun findSourceDirectory(item: ChannelItem,
                                  previous: ChannelItem?): File? {
    // The previous item's backup folder is checked before the item's own config directory, and the
    // first existing directory wins; null when neither exists.
    val candidateLocations = arrayOf(previous?.let { VmOptionsPaths.getBackupFile(it) },
        item.details.appInfo?.configDirectory)
    val existingLocation: File? = candidateLocations.firstOrNull { vmoptionFolder: File? -> vmoptionFolder != null && vmoptionFolder.isDirectory }
    if (existingLocation != null) {
      Logger.info(strings[37] + existingLocation)
      return existingLocation
    }

    return null
  }

  fun mergeVmoptions(vmoptionsPath: File,
                     previousVmoptionsContent: String,
                     nextVmoptionsContent: String) {
    val predicate = SerializableBase.decodedStrings

    val targetVmoptions = vmoptionsPath.readText(PlatformInfo.charset)
    val targetVmoptionsFile = ConfigFile.loader.loadText(targetVmoptions)

    val oldVmoptionsLines = previousVmoptionsContent.lines().map(String::trim).filter(String::isNotBlank)
    val oldVmoptionsFile = ConfigFile.loader.loadText(previousVmoptionsContent)

    val newVmoptionsLines = nextVmoptionsContent.lines().map(String::trim).filter(String::isNotBlank)

    // Drops a line only if it was an old default and is no longer a new default, so user additions
    // and surviving defaults stay. Example: old "-Xmx750m", new "-Xmx2048m", file "-Xmx750m" and
    // "-Dfoo"; "-Xmx750m" goes and "-Dfoo" stays.
    val filteredVmoptions = targetVmoptions.lines().filter { line ->
      val trimmedLine = line.trim()
      line.isNotBlank() && !(trimmedLine in oldVmoptionsLines && trimmedLine !in newVmoptionsLines)
    }
    val filteredVmoptionsFile = ConfigFile.loader.loadLines(filteredVmoptions)

    // Only lines new to the defaults are merged in, so in the example "-Xmx2048m" is added once
    // and defaults the user removed are not brought back.
    val newVmoptionsToAdd = newVmoptionsLines.filter { it !in oldVmoptionsLines }
    filteredVmoptionsFile.mergeFrom(ConfigFile.loader.loadLines(newVmoptionsToAdd))

    val targetPrimary = targetVmoptionsFile.primary
    // Elvis binds tighter than !=, so this compares with the old primary or "" and keeps a primary
    // the user had changed.
    if (targetPrimary != null && targetPrimary != oldVmoptionsFile.primary ?: "") {
      filteredVmoptionsFile.primary = targetPrimary
    }

    // Values for these four keys are copied from the current file onto the result, overriding any
    // merged value.
    val maybePrefixesToKeep = listOf(strings[28], strings[12], strings[29], strings[23])
    for (maybePrefix in maybePrefixesToKeep) {
      val currentValue = targetVmoptionsFile.get(maybePrefix)
      if (currentValue != null) {
        filteredVmoptionsFile.put(maybePrefix, currentValue)
      }
      if (predicate != null) break
    }

    filteredVmoptionsFile.save(vmoptionsPath)
    // Merged result is saved first, then upgraded against the new defaults, which may raise memory
    // below the user's choice.
    upgradeVmoptions(vmoptionsPath, nextVmoptionsContent)
  }

  /**
   * Each entry removes options starting with that prefix; the file is saved even when nothing
   * matched.
   */
  fun removeIncompatibleOptions(vmoptions_path: File, incompatible_options: List<String>) {
    val vmoptionsFile = ConfigFile.loader.loadFile(vmoptions_path)
    val predicate = SerializableBase.decodedStrings

    for (incompatibleOption in incompatible_options) {
      vmoptionsFile.removeWithPrefix(incompatibleOption)
      if (predicate != null) break
    }

    vmoptionsFile.save(vmoptions_path)
  }

  /**
   * @param force Force an upgrade of the vmoptions
   */
  fun refreshVmoptions(item: ChannelItem,
                       proxy: ProxyResolver,
                       force: Boolean = false) {
    val appInfo = item.details.appInfo!!
    val vmoptionsPath = VmOptionsPaths.getSiblingFile(item)

    removeIncompatibleOptions(vmoptionsPath, appInfo.incompatibleOptions)
    applyProxyOptions(item, proxy)
    upgradeVmoptions(vmoptionsPath, appInfo.defaultVmoptions, force)
  }

  /** Adds proxy options to the item's vmoptions file. */
  fun applyProxyOptions(item: ChannelItem, proxy: ProxyResolver) {
    val appInfo = item.details.appInfo
    // Without appInfo this returns quietly, unlike refreshVmoptions, which throws.
    if (appInfo == null) return

    val vmoptionsPath = VmOptionsPaths.getSiblingFile(item)
    val vmoptionsConfigFile = ConfigFile.loader.loadFile(vmoptionsPath)

    vmoptionsConfigFile.addProxyOptions(proxy, item)
    vmoptionsConfigFile.save(vmoptionsPath)
  }

  private fun ConfigFile.addProxyOptions(proxy: ProxyResolver,
                                         item: ChannelItem) {
    val predicate = SerializableBase.decodedStrings
    val appProxySettings = proxy.resolve(item)

    // Null proxy settings leave the options untouched; otherwise stale prefixes are removed before
    // templates are added, so removal cannot strip the new entries.
    if (appProxySettings != null) {
      for (proxyArgument in appProxySettings.arguments.removedOptions) {
        removeWithPrefix(proxyArgument)
        if (predicate != null) break
      }

      for (proxyArgumentTemplate in appProxySettings.arguments.optionTemplates) {
        // The placeholder is replaced case-sensitively with the resolved proxy value.
        addOption(
            proxyArgumentTemplate.replace(strings[17], appProxySettings.proxyValue,
                false))

        if (predicate != null) break
      }
    }
  }

  /** Updates a vmoptions file. It will upgrade the primary option without altering custom options by the user. */
  private fun upgradeVmoptions(vmoptions_path: File,
                               default_vmoptions_content: String,
                               force: Boolean = false) {
    val predicate = SerializableBase.decodedStrings

    // A missing file is logged and left missing; nothing is created.
    if (!vmoptions_path.exists()) {
      Logger.c(
          strings[0] + vmoptions_path)
      return
    }

    val template = ConfigFile.loader.loadText(default_vmoptions_content)
    val vmoptionsConfigFile = ConfigFile.loader.loadFile(vmoptions_path)

    val targetPrimary = template.primary
    val targetMemoryMb = template.memoryMegabytes
    // Both primary and memory must be in the template, else only a log line is written and the
    // file is not saved.
    if (targetPrimary != null && targetMemoryMb != null) {
      var refreshFile = force
      val oldMemoryMb = vmoptionsConfigFile.memoryMegabytes

      // A file with no memory value, or less than the template's, gets the template primary.
      // Example: file 750 MB, template 2048 MB, primary replaced; 4096 MB in the file is kept.
      if (oldMemoryMb == null) {
        Logger.b(
            strings[1] + vmoptions_path + strings[39] + targetPrimary)
        vmoptionsConfigFile.primary = targetPrimary
        refreshFile = true
      }
      else if (oldMemoryMb < targetMemoryMb) {
        Logger.b(
            strings[13] + oldMemoryMb + strings[8] + targetMemoryMb + strings[16] + targetPrimary + strings[32] + vmoptions_path)
        vmoptionsConfigFile.primary = targetPrimary
        refreshFile = true
      }

      // When this key lacks the expected value, an entry is put and the file is marked for saving.
      if (vmoptionsConfigFile.get(strings[22]) != strings[26]) {
        Logger.info(
            strings[34] + vmoptions_path)
        vmoptionsConfigFile.put(strings[18], strings[9])
        refreshFile = true
      }

      // Path options pointing inside the temp directory that no longer exist are removed; missing
      // paths elsewhere and existing paths are kept. Both sides are canonical, so the prefix test
      // compares resolved paths.
      val allowedPrefix = ToolboxPaths.instance.tempDir.canonicalPath
      val maybePrefixesWithPossiblePathValue = listOf(strings[2], strings[5], strings[33], strings[21])
      for (possiblePrefix in maybePrefixesWithPossiblePathValue) {
        val maybeValue = vmoptionsConfigFile.get(possiblePrefix)
        if (maybeValue != null) {
          val maybeValueFile = File(maybeValue)
          if (!maybeValueFile.exists()) {
            val maybeValuePath = maybeValueFile.canonicalPath
            if (maybeValuePath.startsWith(allowedPrefix)) {
              Logger.a(
                  (possiblePrefix + '=').toString() + maybeValueFile.canonicalPath + strings[31])
              vmoptionsConfigFile.remove(possiblePrefix)
              refreshFile = true
            }
          }
        }
        if (predicate != null) break
      }

      // Saved only when a change was made or force was set, so an up-to-date file is not
      // rewritten.
      if (refreshFile) {
        Logger.info(
            strings[30] + vmoptions_path)
        vmoptionsConfigFile.save(vmoptions_path)
      }
    }
    else {
      Logger.c(
          strings[14] + vmoptions_path)
    }
  }

  fun overwriteVmoptions(item: ChannelItem, proxy: ProxyResolver) {
    val appInfo = item.details.appInfo!!
    val vmoptionsPath = VmOptionsPaths.getSiblingFile(item)
    val vmoptionsFileContent = appInfo.defaultVmoptions

    Logger.info(
        strings[25] + vmoptionsPath + strings[36] + strings[11] + vmoptionsFileContent + strings[38])

    // Any user edits are discarded here; the refresh then reapplies incompatible-option removal,
    // proxy options and memory upgrade.
    vmoptionsPath.writeText(vmoptionsFileContent, PlatformInfo.charset)
    refreshVmoptions(item, proxy)
  }



  private fun charsOf(str: String): CharArray {
    val chars = str.toCharArray()
    // Single-character strings get an extra xor with 25 before the per-position xor.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 25).toChar()
    }
    return chars
  }



  private fun decryptString(i: Int, chars: CharArray): String {
    for (j in chars.indices) {
      // Each char is xored with the key combined with a position constant that repeats every seven
      // characters.
      chars[j] = (chars[j].code xor (i xor when (j % 7) {
      0 -> 58
      1 -> 59
      2 -> 74
      3 -> 107
      4 -> 62
      5 -> 20
      else -> 25
      })).toChar()
    }
    // Interned so equal table entries share one instance.
    return String(chars).intern()
  }



  /**
   * Builds the string table: each blob holds length-prefixed chunks, the first blob's chunks
   * are decoded with key 106, the second blob's with key 125.
   */
  private fun buildStrings(): Array<String> {
    val result = arrayOfNulls<String>(42)

    var count = 0
    var blob = ""
    var length = blob.length
    var chunkLength = '?'.code
    var position = -1
    var key = 106
    var lastBlob = false

    while (true) {
      // Position begins at -1, so the first chunk starts at index 0; later, the advance skips each
      // chunk's length character.
      position++
      result[count++] = decryptString(key, charsOf(blob.substring(position, position + chunkLength)))
      position += chunkLength
      if (position < length) {
        chunkLength = blob[position].code
        continue
      }
      // After the first blob, the second is read with a fixed first length of 14 and key 125, and
      // count keeps rising so its entries follow the first blob's.
      if (lastBlob) break
      blob = ""
      length = blob.length
      chunkLength = 14
      position = -1
      key = 125
      lastBlob = true
    }
    // The cast holds only if every one of the 42 slots was filled.
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
  }
}
