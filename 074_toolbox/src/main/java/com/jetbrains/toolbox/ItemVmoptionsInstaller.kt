/*
 * Keeps an item's vmoptions file in line with its version's defaults and with the state reported
 * by ItemStateProvider. extractItem may seed a backup directory from an earlier copy, then calls
 * updateItem. updateItem strips the version's default options, applies proxy options through
 * processItem, and finishes with ensureVmoptions. mergeVmoptions carries user edits across a
 * change of default content, and replaceItemFile overwrites the file before running the same
 * update. Log text and property names come from a string table decoded once in the companion
 * object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.http.ItemStateProvider
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

class ItemVmoptionsInstaller private constructor() {
  /**
   * The copy happens only when no backup directory exists yet, so an existing backup is never
   * overwritten.
   */
  fun extractItem(item: ToolboxItem, previous: ToolboxItem?, proxy: ItemStateProvider) {
    val backup = item.backupFileOf()
    if (!backup.isDirectory) {
      val directory = findExistingDirectory(item, previous)
      if (directory != null) {
        Files.createDirectory(backup.toPath())
        FileCopier.copyRecursively(directory, backup)
      }
    }
    if (backup.isDirectory) {
      item.lockFile().use { DirectoryCleaner(backup) }
    } else {
      item.lockFile().use {}
    }
    updateItem(item, proxy)
  }

  private fun findExistingDirectory(item: ToolboxItem, previous: ToolboxItem?): File? {
    // The previous item's backup is tried before the version directory; the first candidate that
    // is an existing directory wins, and null means neither was found.
    val directory = listOf(previous?.backupFileOf(), item.descriptor.version?.directory).firstOrNull {
      it != null && it.isDirectory
    }
    if (directory != null) {
      Logger.info("${strings[12]}$directory")
      return directory
    }
    return null
  }

  fun mergeVmoptions(vmoptionsPath: File, previousVmoptionsContent: String, nextVmoptionsContent: String) {
    val currentContents = vmoptionsPath.readText(AppEnvironment.instance.charset)
    val current = VmOptionsFile.READER.parse(currentContents)

    // Trimmed, non-blank default lines act as lookup lists. A current line is dropped only when it
    // was in the previous defaults and is absent from the next ones. For example, a default
    // "-Xms128m" that leaves the defaults is dropped, while a user-added "-Dfoo=1" is kept.
    val prevStandard = previousVmoptionsContent.lines().map(String::trim).filterNot(String::isBlank)
    val prevCurrent = VmOptionsFile.READER.parse(previousVmoptionsContent)
    val newStandard = nextVmoptionsContent.lines().map(String::trim).filterNot(String::isBlank)

    // 1. keep unknown settings added by user
    @Suppress("ConvertArgumentToSet")
    val custom = VmOptionsFile.READER.fromLines(
      currentContents.lines().filterNot { it.isBlank() || it.trim() in prevStandard && it.trim() !in newStandard })

    // 2. keep new settings from the vmoptions file of current version
    val newStandardStr = VmOptionsFile.READER.fromLines(newStandard.filterNot { it.trim() in prevStandard })
    // Only lines that are new in the next defaults are merged in, so a default the user removed
    // earlier is not brought back.
    custom.merge(newStandardStr)

    // 3. keep the current heap size if it differs from the one of the previous vmoptions
    val prevXmx = current.xmx
    // An absent previous xmx becomes an empty string, so any current xmx then counts as differing.
    // Example: a current -Xmx2048m against a previous default of -Xmx750m keeps 2048m.
    val newXmx = prevCurrent.xmx ?: ""
    if (prevXmx != null && prevXmx != newXmx) {
      custom.xmx = prevXmx
    }

    // 4. carry these properties over from the current file
    for (key in listOf(strings[19], strings[1], strings[0], strings[35])) {
      current.getProperty(key)?.let {
        custom.setProperty(key, it)
      }
    }

    custom.save(vmoptionsPath)

    // Runs after the save, so it can still raise the merged heap if it falls below the next
    // defaults' maximum memory.
    ensureVmoptions(vmoptionsPath, nextVmoptionsContent)
  }

  fun removeOptions(vmoptionsPath: File, incompatibleOptions: List<String>) {
    val file = VmOptionsFile.READER.readFile(vmoptionsPath)
    incompatibleOptions.forEach { file.removePrefix(it) }
    file.save(vmoptionsPath)
  }

  /**
   * The `!!` throws if the descriptor has no version. Default options are removed before proxy
   * options are applied, and ensureVmoptions runs last so its checks see both changes. force makes
   * it save even when nothing changed.
   */
  fun updateItem(item: ToolboxItem, proxy: ItemStateProvider, force: Boolean = false) {
    val version = item.descriptor.version!!
    val lockFile = item.lockFile()
    removeOptions(lockFile, version.defaultVmoptions)
    processItem(item, proxy)
    ensureVmoptions(lockFile, version.vmoptionsContent, force)
  }

  fun processItem(item: ToolboxItem, proxy: ItemStateProvider) {
    if (item.descriptor.version != null) {
      val lockFile = item.lockFile()
      val file = VmOptionsFile.READER.readFile(lockFile)
      applyProxyOptions(file, proxy, item)
      file.save(lockFile)
    }
  }

  private fun applyProxyOptions(vmoptions: VmOptionsFile, proxy: ItemStateProvider, item: ToolboxItem) {
    // When no state is found nothing changes. Removals run before additions, and each added option
    // has a table substring replaced with the state's name.
    val state = proxy.findState(item)

    state?.item?.optionsToRemove?.forEach { vmoptions.removePrefix(it) }
    state?.item?.optionsToAdd?.forEach { vmoptions.setOption(it.replace(strings[26], state.name)) }
  }

  /**
   * Returns without writing if the file is missing or if the defaults lack xmx or a maximum memory
   * value.
   */
  private fun ensureVmoptions(vmoptionsPath: File, defaultVmoptionsContent: String, force: Boolean = false) {
    if (!vmoptionsPath.exists()) {
      Logger.warn("${strings[24]}$vmoptionsPath")
      return
    }

    val default = VmOptionsFile.READER.parse(defaultVmoptionsContent)
    val file = VmOptionsFile.READER.readFile(vmoptionsPath)
    val xmx = default.xmx
    val maxMemory = default.getMaxMemory()
    if (xmx == null || maxMemory == null) {
      Logger.warn("${strings[23]}$vmoptionsPath")
      return
    }
    var modified = force
    // The heap is only ever raised. If the existing maximum is 512 and the default is 750, the
    // default xmx is written; an existing 2048 is left alone.
    val existingMaxMemory = file.getMaxMemory()
    if (existingMaxMemory == null) {
      Logger.debug("${strings[43]}$vmoptionsPath${strings[6]}$xmx")
      file.xmx = xmx
      modified = true
    } else if (existingMaxMemory < maxMemory) {
      Logger.debug("${strings[36]}$existingMaxMemory${strings[8]}$maxMemory${strings[37]}$xmx${strings[5]}$vmoptionsPath")
      file.xmx = xmx
      modified = true
    }
    if (file.getProperty(strings[11]) != strings[21]) {
      Logger.info("${strings[16]}$vmoptionsPath")
      file.setProperty(strings[30], strings[47])
      modified = true
    }
    val tmpDir = AppHolder.tempDir.canonicalPath
    // A listed path property is removed only when its target does not exist and its canonical path
    // lies under the canonical temp directory. Missing paths outside that directory are kept.
    for (propertyName in listOf(strings[28], strings[2], strings[44], strings[32])) {
      val propertyValue = file.getProperty(propertyName)
      if (propertyValue != null) {
        val propertyFile = File(propertyValue)
        if (!propertyFile.exists()) {
          // a property pointing to a missing path inside tmpDir is stale
          val canonicalValue = propertyFile.canonicalPath
          if (canonicalValue.startsWith(tmpDir)) {
            Logger.trace("$propertyName=${propertyFile.canonicalPath}${strings[13]}")
            file.removeProperty(propertyName)
            modified = true
          }
        }
      }
    }
    val expectedValue =
      """${strings[14]}${vmoptionsPath}${strings[4]}""".trim().normalize()
    if (file.getProperty(strings[41]) != expectedValue) {
      file.setProperty(strings[34], expectedValue)
      modified = true
    }
    val suffixedPath = vmoptionsPath.path + strings[29]
    if (suffixedPath != file.getProperty(strings[33])) {
      file.setProperty(strings[10], suffixedPath)
      modified = true
    }
    // Writes at most once, after every check has run.
    if (modified) {
      Logger.info("${strings[42]}$vmoptionsPath")
      file.save(vmoptionsPath)
    }
  }

  fun replaceItemFile(item: ToolboxItem, proxy: ItemStateProvider) {
    val version = item.descriptor.version!!
    val lockFile = item.lockFile()

    val content = version.vmoptionsContent
    Logger.info("${strings[39]}$lockFile${strings[9]}${strings[25]}$content${strings[46]}")
    // Overwrites the whole file, dropping user edits, before updateItem applies the defaults and
    // proxy options again.
    lockFile.writeText(content, AppEnvironment.instance.charset)
    updateItem(item, proxy)
  }

  companion object {
    // Encoded string table; after the first entry of a block, each entry is preceded by its length
    private val strings: Array<String> = decodeStrings()

    /**
     * The first entry of each block uses the given length. After each entry, the code of the next
     * character gives the next entry's length, and the block ends at the end of its blob. Entries
     * from all blocks go in order into one 49-slot table.
     */
    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(49)
      var count = 0
      for ((blob, firstLength, key) in listOf(Triple("", 17, 94), Triple("", 4, 95))) {
        var length = firstLength
        var index = 0
        while (true) {
          table[count++] = decode(key, unmask(blob.substring(index, index + length)))
          index += length
          if (index >= blob.length) break
          length = blob[index].code
          index++
        }
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun unmask(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xb).toChar()
      }
      return chars
    }

    /**
     * Each character is XORed with the key XOR a mask that cycles through seven values by
     * position, and the result is interned.
     */
    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 17
          1 -> 62
          2 -> 39
          3 -> 49
          4 -> 122
          5 -> 64
          else -> 11
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
