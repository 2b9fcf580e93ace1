package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.a.W8

class ToolboxInstaller private constructor() {
  companion object {
    private val strings: Array<String> = buildStrings()

    // Decodes the encoded string table, block by block
    private fun buildStrings(): Array<String> {
      val result = arrayOfNulls<String>(41)
      var index = 0
      var blob = ""
      var length = blob.length
      var segmentLength = 13
      var offset = -1
      var key = 73
      var lastBlob = false
      while (true) {
        offset++
        result[index++] = decode(key, toChars(blob.substring(offset, offset + segmentLength)))
        offset += segmentLength
        if (offset < length) {
          segmentLength = blob[offset].toInt()
          continue
        }
        if (lastBlob) break
        // Switch to the second encoded block
        blob = ""
        length = blob.length
        segmentLength = 24
        offset = -1
        key = 6
        lastBlob = true
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x6c).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask =
          when (i % 7) {
            0 -> 124
            1 -> 50
            2 -> 74
            3 -> 43
            4 -> 71
            5 -> 99
            else -> 108
          }
        chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  /**
   * Prepares the pending directory of [app], copying it from [backupApp] or the app's config directory
   * when it does not exist yet, then updates the backup file and applies it.
   */
  fun install(app: InstalledApp, backupApp: InstalledApp?) {
    val pendingDir = UpdateFiles.getPendingFile(app)
    if (!pendingDir.isDirectory) {
      val restoreDir = findSourceDirectory(app, backupApp)
      if (restoreDir != null) {
        Files.createDirectory(pendingDir.toPath())
        FileUtils.copyTree(restoreDir, pendingDir)
      }
    }

    if (pendingDir.isDirectory) {
      UpdateFiles.withPropertiesFile(UpdateFiles.getBackupFile(app), FileWriteAction(pendingDir))
    } else {
      UpdateFiles.withPropertiesFile(UpdateFiles.getBackupFile(app), ::DeleteAction)
    }

    applyItem(app)
  }

  private fun findSourceDirectory(
    app: InstalledApp,
    backupApp: InstalledApp?,
  ): File? {
    val backupDir = backupApp?.let(UpdateFiles::getPendingFile)
    val mainDir = app.manifest.locations?.configDir

    return listOfNotNull(backupDir, mainDir).firstOrNull { it.isDirectory }
      ?.also { restoreDir ->
        W8.b("${strings[36]}$restoreDir")
      }
  }

  fun mergeProperties(
    settingsFile: File,
    replacements: String,
    origKeys: String,
  ) {
    // The original settings contents
    val settings: String = settingsFile.readText(PlatformInfo.defaultCharset)
    val settingsProps =
      ConfigFile.parser.fromString(settings)

    val origLines = origKeys.lines().map(String::trim).filterNot(String::isBlank)
    val destLines = replacements.lines().map(String::trim).filterNot(String::isBlank)
    val backupProps = ConfigFile.parser.fromString(replacements)

    // Filter out lines that belonged to the keys
    val keptLines =
      settings.lines()
        .filterNot { it.isNotBlank() && (it.trim() in destLines && it.trim() !in origLines) }

    val allProps = ConfigFile.parser.fromList(keptLines)
    val moreProps = ConfigFile.parser.fromList(origLines.filterNot { l -> l.trim() in destLines })
    allProps.merge(moreProps)

    // Copy the leading entry
    settingsProps.leadingEntry?.let { leading ->
      if (leading != (backupProps.leadingEntry ?: "")) {
        allProps.setLeadingEntry(leading)
      }
    }

    // Copy over keys
    val keysToCopy =
      listOf(
        strings[6],
        strings[35],
        strings[28],
        strings[8])
    keysToCopy.forEach { key ->
      val value = settingsProps.get(key)
      if (value != null) allProps.put(key, value)
    }

    allProps.save(settingsFile)

    // Repair
    repairInstall(settingsFile, origKeys)
  }

  fun removeProperties(
    settingsFile: File,
    rootEntries: List<String>,
  ) {
    val root = ConfigFile.parser.fromFile(settingsFile)
    rootEntries.forEach(root::removeLines)
    root.save(settingsFile)
  }

  fun applyItem(
    app: InstalledApp,
    repairRequired: Boolean = false,
  ) {
    val locations = app.manifest.locations!!
    val settingsFile = UpdateFiles.getBackupFile(app)

    // Remove the channel keys
    removeProperties(settingsFile, rootEntries = locations.channelIds)

    // Sanity check the file
    repairInstall(settingsFile, productName = locations.productName, repairRequired = repairRequired)
  }

  /**
   * Fixes known issues in the given settings file, saving it when anything changed.
   */
  fun repairInstall(
    settingsFile: File,
    productName: String,
    repairRequired: Boolean = false,
  ) {
    if (!settingsFile.exists()) {
      W8.d("${strings[7]}$settingsFile")
      return
    }

    val productProps = ConfigFile.parser.fromString(productName)
    val settingsProps = ConfigFile.parser.fromFile(settingsFile)

    val leadingEntry = productProps.leadingEntry
    val expectedSize = productProps.leadingSize

    if (leadingEntry == null || expectedSize == null) {
      W8.d("${strings[15]}$settingsFile")
      return
    }

    var modified = repairRequired

    val currentSize = settingsProps.leadingSize
    if (currentSize == null) {
      W8.c("${strings[10]}$settingsFile${strings[11]}$leadingEntry")
      settingsProps.setLeadingEntry(leadingEntry)
      modified = true
    } else if (currentSize < expectedSize) {
      W8.c(
        "${strings[34]}${currentSize}${strings[20]}${expectedSize}${strings[23]}${leadingEntry}${strings[38]}${settingsFile}"
      )
      settingsProps.setLeadingEntry(leadingEntry)
      modified = true
    }

    if (settingsProps.get(strings[9]) != strings[22]) {
      W8.b("${strings[27]}${settingsFile}")
      settingsProps.put(strings[2], strings[32])
      modified = true
    }

    // Clean some paths
    val tmpPath = AppPaths.tmpDir.canonicalPath
    listOf(
      strings[21],
      strings[33],
      strings[19],
      strings[0]
    ).forEach { key ->
      val value = settingsProps.get(key)
      if (value != null) {
        val path = File(value)
        // Skip existing paths
        if (!path.exists()) {
          val pathCanonical = path.canonicalPath
          // Remove only missing paths under the temp directory
          if (pathCanonical.startsWith(tmpPath)) {
            W8.a("$key=${path.canonicalPath}${strings[5]}")
            settingsProps.remove(key)
            modified = true
          }
        }
      }
    }

    if (modified) {
      W8.b("${strings[16]}$settingsFile")
      settingsProps.save(settingsFile)
    }
  }

  /**
   * Writes the product's properties into the backup file of the given app and applies it.
   */
  fun writeMarker(app: InstalledApp) {
    val settingsFile = UpdateFiles.getBackupFile(app)
    val fileData = app.manifest.locations!!.productName
    W8.b("${strings[37]}$settingsFile${strings[18]}${strings[29]}${fileData}${strings[24]}")

    settingsFile.writeText(fileData, PlatformInfo.defaultCharset)

    applyItem(app)
  }
}
