/*
 * Installs and removes a channel's backup settings file and writes the settings files that each
 * install target uses, as lifecycle hooks of an item handler. installFrom picks where the backup
 * comes from in a fixed order: keep the existing one, copy it from a given or sibling install,
 * copy it from the installation's described path, or have the shared cleaner write a fresh one.
 * prepareTarget and applyTarget both find the output file the same way: reuse a path already
 * overridden under baseName, or create one under the target directory seeded from the backup. They
 * then record that path as overrides on the returned config. Every instance shares one
 * module-level ToolboxInstaller.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W9

/**
 * Declared at file level, so a single ToolboxInstaller serves every AppInstaller instance and
 * keeps no per-instance state.
 */
private val cleaner = ToolboxInstaller()

class AppInstaller(private val context: InstallContext, private val settings: SettingsStore) : AbstractItemHandler() {

  override val name: String
    get() = strings[14]

  // installFrom runs before cleaner.install, so by the time the cleaner runs, the backup has
  // already been kept, copied or written.
  override fun onPrepare(info: ChannelInfo) {
    installFrom(info, null)
    cleaner.install(info, null)
  }

  // Same as onPrepare, except that other is offered to installFrom as the first copy source after
  // an existing backup.
  override fun onTransfer(info: ChannelInfo, other: ChannelInfo) {
    installFrom(info, other)
    cleaner.install(info, other)
  }

  // Removes the staging directory recursively and then the backup, but the backup only when it is
  // a regular file.
  override fun onRemove(info: ChannelInfo) {
    deleteDirectory(info)
    deleteFile(info)
  }

  override fun onUpdate(info: ChannelInfo) = Unit

  // Passes true to updateSettings, unlike the one-argument call in installFrom's finally block.
  override fun onFinish(info: ChannelInfo) {
    cleaner.updateSettings(info, true)
  }

  // Returns the section unchanged when it already overrides baseName; otherwise it returns a copy
  // whose overrides point at the new output file. The output file is written only when the section
  // has details.
  override fun prepareTarget(task: InstallTask, info: ChannelInfo, section: ConfigSection, file: File): ConfigSection {
    val qis = ChannelInfo.sharedValues
    val details = section.details
    val (target, output) = if (section.overrides.containsKey(baseName)) {
      section to File(section.overrides.getValue(baseName))
    }
    else {
      val output = resolveFile(file, info.label + strings[50])
      val backupFile = getBackupFile(info)
      // copyTo without overwrite throws if the output already exists.
      if (backupFile.exists()) {
        backupFile.copyTo(output)
      }
      val mainEnv = section.details?.vmoptionsEnvironmentVariable
      // When the details name an environment variable, it is overridden to the same absolute path
      // as baseName, so both point at one file.
      val config = if (mainEnv != null) section.withOverrides(mainEnv to output.absolutePath) else section
      config.withOverrides(baseName to output.absolutePath) to output
    }
    if (details != null) {
      var dest = SettingsFile.factory.create(output)

      for (property in details.directoriesToCopy) {
        // A property with no resolvable source, or with a source that does not exist, throws and
        // aborts the whole preparation.
        val src = resolvePropertyFile(info, dest, property) ?: error(strings[4] + property + strings[5] + info.path)
        if (!src.exists()) {
          error(strings[37] + src + strings[27])
        }

        W9.a(section.label + strings[8] + src + strings[28] + file)

        val dst = resolveFile(file, property)
        // copyRecursively without overwrite fails if a file already exists under the destination.
        src.copyRecursively(dst)

        // Each property is repointed at the copy under file rather than at its source, so the
        // saved file refers to the new location.
        dest.setProperty(property, FileInfo.factory.create(dst))

        qis ?: break
      }

      for (property in details.directoriesToCreate) {
        val dst = resolveFile(file, property)

        dst.mkdirs()
        dest.setProperty(property, FileInfo.factory.create(dst))

        qis ?: break
      }

      var vmoptionsInfo = FileInfo.factory.create(resolveFile(file, strings[45]))
      dest.setProperty(strings[62], vmoptionsInfo)

      val additionalContent = details.additionalVmoptionsContent
      // Extra content is merged only when non-empty, and after all directory properties have been
      // set.
      if (additionalContent.isNotEmpty()) {
        dest.mergeFrom(SettingsFile.factory.parse(additionalContent))
      }

      dest.save(output)
    }
    return target
  }

  // An entry with an empty description is returned as is and no file is written. Otherwise the
  // output is resolved as in prepareTarget, with the environment variable taken from the section's
  // details but applied to the entry, and the parsed description is merged into that file.
  override fun applyTarget(task: InstallTask, info: ChannelInfo, section: ConfigSection, entry: ConfigEntry, file: File): ConfigEntry {
    if (entry.description.isEmpty()) {
      return entry
    }
    val (target, output) = if (entry.overrides.containsKey(baseName)) {
      entry to File(entry.overrides.getValue(baseName))
    }
    else {
      val output = resolveFile(file, info.label + strings[53])
      val backupFile = getBackupFile(info)
      if (backupFile.exists()) {
        backupFile.copyTo(output)
      }
      val mainEnv = section.details?.vmoptionsEnvironmentVariable
      val config = if (mainEnv != null) entry.withOverrides(mainEnv to output.absolutePath) else entry
      config.withOverrides(baseName to output.absolutePath) to output
    }
    val dest = SettingsFile.factory.create(output)
    dest.mergeFrom(SettingsFile.factory.parse(entry.description))
    dest.save(output)
    return target
  }

  // Reads the file named by strings[65] inside the strings[45] directory under file. Each trimmed
  // line, prefixed with the section label, is passed to W9.a between two W9.b calls. A missing
  // file skips only the line loop.
  override fun verifyTarget(task: InstallTask, info: ChannelInfo, section: ConfigSection, file: File) {
    val qis = ChannelInfo.sharedValues
    val propertyFile = resolveFile(resolveFile(file, strings[45]), strings[65])

    W9.b(propertyFile.name + strings[41])

    if (propertyFile.exists()) {
      val message = section.label
      for (line in propertyFile.readLines()) {
        W9.a(message + strings[11] + line.trim())
        qis ?: break
      }
    }

    W9.b(propertyFile.name + strings[23])
  }

  /**
   * Prepares the backup file of [info]: an existing one is kept, otherwise it is copied from [other],
   * from another install at the same location or from the install's own path.
   * When none of these is available, the cleaner writes a fresh one.
   */
  fun installFrom(info: ChannelInfo, other: ChannelInfo?) {
    val qis = ChannelInfo.sharedValues
    // Without an installation, nothing is moved aside, marked or updated.
    if (info.data.vsInstallation == null) return

    // moveAside and createMarker run on every call that has an installation, even when the backup
    // already exists.
    moveAside(info.path)

    createMarker(info)

    val backupDir = getBackupFile(info)
    // Every return below passes through finally, which updates settings only if a backup file
    // exists by then.
    try {
      if (backupDir.exists()) {
        // Keep the existing backup as-is
        W9.a(strings[19] + backupDir)
        return
      }

      if (other != null && getBackupFile(other).exists()) {
        // Copy from the given previous installation
        copyFrom(other, info)
        return
      }

      // Siblings are installs at the same location with a different path; the first one that has a
      // backup wins.
      for (sibling in findSiblings(info)) {
        if (getBackupFile(sibling).exists()) {
          // Copy from another install at the same location
          copyFrom(sibling, info)
          return
        }
        qis ?: break
      }

      val appPath = getAppPath(info)
      if (appPath != null && File(appPath).exists()) {
        extractArchive(appPath, info)
        return
      }

      cleaner.writeVersionFile(info)
      return
    }
    finally {
      if (backupDir.exists()) {
        cleaner.updateSettings(info)
      }
    }
  }

  private fun getAppPath(info: ChannelInfo): String? {
    // Throws when no installation is set, so callers must check vsInstallation first, as
    // installFrom does.
    val installation = info.data.vsInstallation ?: error(strings[35])
    val description = installation.description
    if (description.isEmpty()) {
      return null
    }
    return description.normalizeSeparators()
  }

  private fun findSiblings(info: ChannelInfo) = context.forLocation(info.location).filterBy(
    settings.installs
      .filter { it.location == info.location && !it.hasSamePath(info) }
  )

  // Windows only. Each file accepted by SuffixFileFilter is renamed within the same directory to
  // its name minus the last extension, e.g. settings.xml.bak becomes settings.xml. A failed move
  // is passed to W9.d and the loop goes on.
  private fun moveAside(path: String) {
    val qis = ChannelInfo.sharedValues
    if (SystemInfo.isWindows) {
      val currentBackupDir = File(path, strings[51])
      // listFiles returns null for a missing directory, which is treated as empty.
      for (child in currentBackupDir.listFiles(SuffixFileFilter) ?: emptyArray<File>()) {
        val to = File(currentBackupDir, child.nameWithoutExtension)

        W9.c(strings[52] + child + strings[46] + to)
        try {
          child.moveFile(to)
        }
        catch (e: Throwable) {
          W9.d(e, strings[31] + child + strings[43] + to)
        }

        qis ?: break
      }
    }
  }

  // Returns early when either side has no installation or the source file is missing. A failed
  // copy makes the cleaner write a version file for target and stops.
  fun copyFrom(source: ChannelInfo, target: ChannelInfo) {
    val backupDir = getBackupFile(target)
    val sourceFile = getBackupFile(source)
    val messages = sourceFile.readText(SystemInfo.charset)

    val leftUpdateType = target.data.vsInstallation ?: run {
      W9.c(strings[1])
      return
    }

    val rightUpdateType = source.data.vsInstallation ?: run {
      W9.c(strings[57])
      return
    }

    if (!sourceFile.exists()) {
      W9.c(strings[48] + sourceFile)
      return
    }

    try {
      sourceFile.copyTo(backupDir)
      W9.b(strings[60] + sourceFile + strings[61] + backupDir)
    }
    catch (error: Throwable) {
      W9.d(error, strings[55] + sourceFile + strings[25] + backupDir + strings[68])
      cleaner.writeVersionFile(target)
      return
    }

    val sourceName = rightUpdateType.displayName
    val targetName = leftUpdateType.displayName
    // Equal display names end after the plain copy. Different names, e.g. A to B, also have the
    // cleaner write merged settings into the copied backup; if that fails, it writes a version
    // file instead.
    if (sourceName != targetName) {
      W9.b(strings[56] + backupDir)
      W9.b(strings[29] + messages + strings[66])
      W9.b(strings[18] + sourceName + strings[71])
      W9.b(strings[67] + targetName + strings[71])

      try {
        cleaner.writeMergedSettings(backupDir, sourceName, targetName)
      }
      catch (error: Throwable) {
        W9.d(error, strings[20] + backupDir + strings[70] + sourceName + strings[63] + targetName + strings[42] + error.message)
        cleaner.writeVersionFile(target)
      }
      val text = strings[69]
      // The backup is read back, and a read failure is passed to error with its message and cause.
      runCatching { backupDir.readText(SystemInfo.charset) }
        .onFailure { e ->
          error(text + strings[17] + e.message, e)
        }
    }
  }

  fun extractArchive(path: String, info: ChannelInfo) {
    val backupDir = getBackupFile(info)
    // The old backup is deleted first, because copyTo without overwrite throws when its target
    // exists.
    backupDir.delete()

    W9.b(strings[26] + path + strings[39] + backupDir)
    try {
      File(path).copyTo(backupDir)
    }
    catch (e: Throwable) {
      W9.d(e, strings[13] + path + strings[25] + backupDir + strings[10] + e.message + strings[54])
      cleaner.writeVersionFile(info)
    }
  }

  fun createMarker(info: ChannelInfo) {
    // Does nothing when the description is empty or the described path does not exist. return
    // inside apply leaves createMarker itself.
    getAppPath(info)?.apply {
      val installDir = File(this)
      if (!installDir.exists()) return

      val storage = installDir.parentFile
      // The marker lives in the parent of the install directory.
      val markerFile = resolveFile(storage, strings[44])

      if (markerFile.exists()) {
        W9.a(strings[49] + markerFile + strings[36])
        return
      }

      val message = strings[3]
      // The marker is written before the copy, and each step's failure is only passed to W9.d, so
      // the copy is attempted even if the write fails.
      runCatching { markerFile.writeText("") }
        .onFailure { error ->
          W9.d(error, message + error.message)
        }

      val messageAlt = strings[21] + this + strings[34]
      runCatching {
        installDir.useArchive { archive ->
          archive.copyTo(storage, createPath = true)
        }
      }
        .onFailure { error ->
          W9.d(error, messageAlt + error.message)
        }
    }
  }

  fun deleteFile(info: ChannelInfo) {
    val file = getBackupFile(info)
    // isFile keeps a directory at the backup path from being deleted.
    if (file.isFile) {
      file.delete()
    }
  }

  fun deleteDirectory(info: ChannelInfo) {
    val directory = getStagingFile(info)
    if (directory.exists()) {
      directory.deleteRecursively()
    }
  }

  fun resolvePropertyFile(info: ChannelInfo, property: SettingsFile, path: String): File? {
    val qis = ChannelInfo.sharedValues

    // A path already recorded in the settings file wins. Otherwise the installation's resolved
    // path is returned only when it exists, and in every other case the result is null.
    val registry = property.getProperty(path)
    if (registry != null) {
      return File(registry)
    }

    val installation = info.data.vsInstallation
    if (installation != null) {
      val dialogOverride = installation.resolvePath(path)
      if (if (dialogOverride != null) dialogOverride.exists() else qis == null) {
        return dialogOverride
      }
    }

    return null
  }

}
