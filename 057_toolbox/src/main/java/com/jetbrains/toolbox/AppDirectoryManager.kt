package com.jetbrains.toolbox

import com.jetbrains.toolbox.FeatureFlags
import java.io.File
import org.tinylog.kotlin.Logger

class AppDirectoryManager(
  settings: SettingsManager,
  private val notifier: Notifier,
) {
  private var appDir: File = File(settings.metadata.path).also {
    Logger.info(strings[5]+it+strings[16])
    File(it, strings[32]).apply { if (!exists()) mkdirs() }
  }

  /**
   * Returns the directory where this channel's files are installed.
   * @param channelId the channel's identifier
   * @return the [File] where this channel's file are installed
   */
  fun resolveChannelDir(applicationType: String, channelId: String) =
    FileUtils.resolve(FileUtils.resolve(File(appDir, strings[39]), applicationType), channelId)

  /**
   * Returns the file for the download item.
   * @param channelId the channel's identifier
   * @param item the item identifiers
   * @return the [File] for the item
   */
  fun getItemFile(channelId: String, item: FeatureFlags) =
    File(resolveChannelDir(item.applicationType, channelId), item.fileName)

  /**
   * Lists all installed items.
   * @param locals the local item container
   * @return a [List] of installation details
   */
  fun listInstallations(locals: ItemManager): List<FeedItem> =
    BuildScanner(appDir).listBuilds(locals)

  /**
   * Returns the installation details of a build installed from this channel.
   * @param channel the channel from which the build is installed
   * @param installDir the installation directory
   * @param item the file identifier of the archive that was installed
   * @return the [FeedItem] for the new installation
   */
  fun install(channel: Channel, installDir: File, item: FeatureFlags): FeedItem = when {
    channel.isDetected -> {
      ErrorLogger.fail(strings[8])
    }
    else -> {
      BuildScanner(appDir).getBuild(
        channel = channel,
        itemDir = installDir.canonicalPath,
        itemProps = item,
      )!!
    }
  }

  /**
   * Relocates the app directory based on the current metadata settings
   */
  suspend fun relocateAppDirectory(settings: SettingsManager, locals: ItemManager) {
    var newAppDir = File(settings.metadata.path)

    if (appDir == newAppDir) {
      return
    }

    settings.emailState.emit(getI18n().tr(strings[27], newAppDir))

    val currentAppDirectory = getAppDirectory()
    val newAppDirectory = FileUtils.resolve(newAppDir, strings[32])
    val freeSpaceTarget = newAppDirectory.usableSpace.let { usable ->
      if (usable > 0) usable else newAppDirectory.freeSpace
    }
    val currentAppDirectorySize = when {
      freeSpaceTarget <= 0 -> 0L
      else -> FileUtils.directorySize(currentAppDirectory)
    }

    if (freeSpaceTarget > 0 && currentAppDirectorySize > freeSpaceTarget) {
      Logger.c(strings[34] +
          FileUtils.formatBytes(currentAppDirectorySize) + strings[12] + FileUtils.formatBytes(freeSpaceTarget))
      notifier.showError(getI18n().tr(
        strings[1],
        FileUtils.formatBytes(currentAppDirectorySize),
        FileUtils.formatBytes(freeSpaceTarget),
      ))
      observeSettings(settings)
      return
    }
    if (!currentAppDirectory.exists()){
      Logger.info(strings[31])
      newAppDirectory.mkdirs()
    } else {
      val moveSucceeded = runCatching {
        moveAppDirectory(currentAppDirectory, newAppDirectory)
      }.onFailure { moveError ->
        val message = moveError.message ?: strings[24]
        Logger.c(strings[37] + message)
        notifier.showError(getI18n().tr(strings[25]))
      }.isSuccess

      if (!moveSucceeded) {
        observeSettings(settings)
        return
      }
    }

    appDir = newAppDir
    locals.refresh()
    DialogHelper.signal(settings.refreshState)
    notifier.showInfo(getI18n().tr(strings[2]))
  }

  private fun getAppDirectory(): File {
    return File(appDir, strings[32])
  }

  private fun moveAppDirectory(
    oldAppDirectory: File,
    newAppDirectory: File,
  ): Boolean {
    Logger.info(strings[26] + oldAppDirectory + strings[13] + newAppDirectory)

    if (newAppDirectory.exists()) {
      Logger.c(strings[21])
      ErrorLogger.fail(
        message = strings[9],
      )
    }

    return try {
      FileUtils.moveFile(oldAppDirectory, newAppDirectory)
      Logger.info(strings[10] + newAppDirectory)
      true
    } catch (moveError: Throwable) {
      Logger.error(moveError, strings[22] +oldAppDirectory +strings[33] +newAppDirectory)
      Logger.info(strings[35])

      runCatching {
        FileUtils.copyTree(oldAppDirectory, newAppDirectory)
      }.onFailure { copyError ->
        Logger.error(copyError, strings[44] +oldAppDirectory + strings[41] +newAppDirectory)
        runCatching {
          FileUtils.deleteRecursively(newAppDirectory)
        }.onFailure { cleanupError ->
          Logger.error(cleanupError, strings[36])
        }
        ErrorLogger.fail(
          message = strings[11] +oldAppDirectory + strings[41] +newAppDirectory,
        )
      }

      Logger.info(strings[7] +newAppDirectory + strings[23] +oldAppDirectory)

      runCatching {
        FileUtils.deleteRecursively(oldAppDirectory)
      }.onFailure { deleteError ->
        Logger.error(deleteError, strings[3])
      }

      true
    }
  }

  private suspend fun observeSettings(settings: SettingsManager) {
    settings.update(AbsolutePathWriter(this@AppDirectoryManager))
    DialogHelper.signal(settings.refreshState)
  }

  private companion object {
    /** String table, decoded once when the class is loaded. */
    private val strings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val decoded = arrayOfNulls<String>(46)
      var count = 0
      var data = ""
      var segmentLength = 4
      var index = -1
      var key = 118
      var secondBlock = false
      while (true) {
        index++
        decoded[count++] = decode(key, toChars(data.substring(index, index + segmentLength)))
        index += segmentLength
        if (index < data.length) {
          // each following segment is prefixed by its length
          segmentLength = data[index].code
          continue
        }
        if (secondBlock) break
        secondBlock = true
        data = ""
        segmentLength = 15
        index = -1
        key = 91
      }
      @Suppress("UNCHECKED_CAST")
      return decoded as Array<String>
    }

    private fun toChars(segment: String): CharArray {
      val chars = segment.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1f).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val salt = when (i % 7) {
          0 -> 64
          1 -> 56
          2 -> 96
          3 -> 62
          4 -> 76
          5 -> 25
          else -> 31
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
      }
      return String(chars).intern()
    }
  }

}
