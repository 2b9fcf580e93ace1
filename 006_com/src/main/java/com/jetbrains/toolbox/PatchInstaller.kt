/*
 * Brings an install directory up to the build described by product, either by applying downloaded
 * patches or by a full download, and then records that build as JSON in stateFile. saveState
 * drives installIfNeeded, which compares the recorded build with the target, wipes installDir,
 * tries downloadPatches first and falls back to downloadAndInstall after wiping again. Both paths
 * fetch through downloadItem, which downloads with retry and an auth header and then verifies the
 * file. Temporary directories are removed in finally blocks. Log and dialog text comes from the
 * strings table built in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.download.ItemDownloader
import com.jetbrains.toolbox.model.DownloadableItem
import com.jetbrains.toolbox.model.ExtractableItem
import com.jetbrains.toolbox.model.FeedItem2
import com.jetbrains.toolbox.model.Patch
import com.jetbrains.toolbox.model.ToolboxSettings
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

class PatchInstaller(
  private val product: FeedItem2,
  private val patches: ItemResult?,
  private val installDir: File,
  private val stateFile: File,
  private val progress: ProgressReporter,
  private val settings: SettingsManager,
  private val client: ChannelManager,
  private val handlers: List<UpdateListener>
) {

  /**
   * Installs from scratch if needed (full download or from [patches]).
   * Then saves the current state of the install.
   */
  suspend fun saveState(): InstallResult {
    val result = installIfNeeded()
    // A failed install returns before the state file is touched, so the record is only rewritten
    // after a non-failed result.
    if (result.status == ResultStatus.FAILED) return result

    try {
      stateFile.writeText(ToolboxSettings.json.encodeToString(FeedItem2.serializer(), product))
    } catch (e: Throwable) {
      // A write failure keeps both the install status and the patch status but passes false as the
      // fourth argument, with the exception message appended to the text.
      return InstallResult(result.status, strings[31] + stateFile + strings[22] + e.message,
               result.patchStatus, false)
    }
    Logger.info(strings[41] + product.channel + ' ' + product.build +
                strings[16] + installDir + '.')
    return result
  }

  suspend fun installIfNeeded(): InstallResult {
    if (stateFile.exists()) { // some product already installed
      val installedItem = try {
        EmptyJson.json.decodeFromString(FeedItem2.serializer(), stateFile.readText()) // can fail if the file is corrupted or junk
      } catch (t: Throwable) {
        Logger.c(t, strings[69] + stateFile)
        null
      }

      // A null item from a failed decode, or a recorded build that does not match product, falls
      // through to the reset below just as a missing state file does.
      if (installedItem != null && installedItem.matches(product)) {
        if (PatchVerifier.isUpToDate(installedItem, product)) {
          Logger.info(strings[53])
          return InstallResult(ResultStatus.ALREADY_HERE)
        }
        // A matching but outdated install with no patches is reported as ALREADY_HERE, so nothing
        // is wiped and no full download starts.
        if (patches == null || patches.items.isEmpty()) {
          Logger.b(strings[62])
          return InstallResult(ResultStatus.ALREADY_HERE)
        }

        Logger.c(strings[2] + installDir)
      }
    }

    try {
      // Every path past this point begins by wiping installDir; if the reset throws, the result is
      // FAILED and nothing is downloaded.
      resetInstallDirOrFail()
    } catch (e: Throwable) {
      Logger.b(strings[61] + e.message)
      return InstallResult(ResultStatus.FAILED, strings[47] + e.message)
    }

    var patchStatus = PatchStatus.NO_PATCHES
    // Patches are tried first, and SUCCEEDED returns straight away. Any other outcome resets
    // installDir again before the full install, and that patch status is carried into the final
    // result: for example, FAILED_DOWNLOAD followed by a good full install gives SUCCEEDED with
    // FAILED_DOWNLOAD.
    if (patches != null) {
      try {
        // try to patch with the patches
        val patchExit = downloadPatches(patches)
        if (patchExit == PatchStatus.SUCCEEDED) {
          return InstallResult(ResultStatus.SUCCEEDED, "", patchExit)
        }

        Logger.c(strings[12] + (if (patchExit == PatchStatus.FAILED_DOWNLOAD) strings[6]
        else strings[40]) + strings[43])
        try {
          resetInstallDirOrFail()
        } catch (e: Throwable) {
          Logger.b(strings[47] + e.message)
          return InstallResult(ResultStatus.FAILED, strings[47] + e.message)
        }
        patchStatus = patchExit
      } catch (e: Throwable) {
        Logger.c(strings[67] + e.message + ' ' + patches)
        val errorMessage = e.message ?: strings[29]
        return InstallResult(ResultStatus.FAILED, errorMessage, PatchStatus.FAILED_DOWNLOAD)
      }
    }

    try {
      downloadAndInstall()
    } catch (e: Throwable) {
      val errorMessage = e.message ?: strings[15]
      return InstallResult(ResultStatus.FAILED, errorMessage, patchStatus)
    }
    return InstallResult(ResultStatus.SUCCEEDED, "", patchStatus)
  }

  // Full install. Downloads the product and installs it into installDir.
  suspend fun downloadAndInstall() {
    // The archive goes into a fresh temp directory that the finally block deletes whether the
    // download and install succeed or throw.
    val targetDir = Files.createTempDirectory(strings[54]).toFile()
    try {
      val targetFile = File(targetDir, strings[33])

      var reportTitle = i18n.tr(strings[25], product.name, product.version)
      var reportSubtitle = i18n.tr(strings[59])
      // For the download phase the progress total is product.size bytes; the install phase below
      // switches to an indeterminate report with a total of 1.
      progress.report(Priority.NORMAL, product.size, ProgressText(reportTitle, reportSubtitle))
      val fetcher = HttpFetcher(settings)
      try {
        downloadItem(fetcher, product, targetFile, progress)
      } catch (e: Throwable) {
        Logger.c(e, strings[72] + e.message)
        Dialogs.showError(strings[66] + e.message, e)
      }

      val name = product.name
      val version = product.version
      // One channel value selects its own title and subtitle pair, and every other channel uses
      // the default pair.
      when (product.channel) {
        strings[17] -> {
          reportTitle = i18n.tr(strings[42], name, version)
          reportSubtitle = i18n.tr(strings[49])
        }
        else -> {
          reportTitle = i18n.tr(strings[9], name, version)
          reportSubtitle = i18n.tr(strings[23])
        }
      }
      progress.report(Priority.INDETERMINATE, 1L, ProgressText(reportTitle, reportSubtitle), false)
      try {
        Installer(product, targetFile, installDir).install()
      } catch (e: Throwable) {
        Logger.c(e, strings[51] + e.message)
        Dialogs.showError(strings[44] + e.message, e)
      }
    } finally {
      targetDir.deleteRecursively()
    }
    Logger.info(strings[50] + product.channel + ' ' + product.build + strings[13] + installDir + '.')
  }

  internal suspend fun downloadPatches(patches: ItemResult): PatchStatus { // app and list of patches
    val fetcher = HttpFetcher(settings)
    val tmpDir = Files.createTempDirectory(strings[3]).toFile()
    try {
      // calculate patch file size to report it
      var bytesTotal = 0L
      for (patch in patches.items) {
        bytesTotal += patch.downloadSize
      }

      val reportTitle = i18n.tr(strings[14], product.name, product.version)
      val reportSubtitle = i18n.tr(strings[57])
      progress.report(Priority.NORMAL, bytesTotal, ProgressText(reportTitle, reportSubtitle))

      // Patch files are numbered from 1 in download order, and the pairs keep that order when they
      // are handed to PatchApplier2.
      var patchId = 1
      val patchInfoByFile = ArrayList<Pair<Patch, File>>()
      for (patch in patches.items) {
        val patchFile = File(tmpDir, strings[55] + patchId++)
        // Cancellation is checked before each patch download, not during it.
        if (progress.isCancelled()) {
          Dialogs.showError(strings[46])
        }

        Logger.a(strings[21] + patch)
        try {
          downloadItem(fetcher, patch, patchFile, progress)
        } catch (e: Throwable) {
          Logger.c(e, strings[24] + patch + strings[65] + e.message)
          // The first failed download stops the loop, and any files already downloaded are
          // discarded by the finally block.
          return PatchStatus.FAILED_DOWNLOAD
        }
        patchInfoByFile.add(Pair(patch, patchFile))
      }
      Logger.info(strings[5])

      // patching started
      val title = i18n.tr(strings[45], product.name, product.version)
      val subtitle = i18n.tr(strings[27])
      progress.report(Priority.INDETERMINATE, 1L, ProgressText(title, subtitle), false)
      try {
        PatchApplier2(patches.app, patchInfoByFile, installDir, handlers).applyPatches()
      } catch (e: Throwable) {
        Logger.error(e, strings[8] + e.message)
        // An error while applying patches maps to FAILED, which installIfNeeded answers with a
        // reset and a full install.
        return PatchStatus.FAILED
      }
    } finally {
      tmpDir.deleteRecursively()
    }
    return PatchStatus.SUCCEEDED
  }

  // Wipe directory to put install into. If fails, cannot continue
  private fun resetInstallDirOrFail() {
    // installDir is deleted and recreated; the existence check after mkdirs covers a directory
    // that could not be created.
    val dir = installDir
    try {
      FileUtils2.deletePath(dir)
    } catch (e: Throwable) {
      Logger.b(e, strings[1] + dir + ' ' + e.message)
      Dialogs.showError(strings[19] + dir, e)
    }
    dir.mkdirs()
    if (!dir.exists()) {
      Logger.info(strings[37] + dir)
      Dialogs.showError(strings[71] + dir)
    }
  }

  internal suspend fun downloadItem(session: HttpFetcher,
                                    downloadableItem: DownloadableItem, // to install or patch
                                    downloadedFile: File, // where to store downloaded content
                                    myProgress: ProgressReporter) {

    Logger.info(strings[20] + downloadableItem)

    val downloadUrl = downloadableItem.url
    // The auth header is obtained per item before its download and is passed with the item's size
    // and the progress reporter.
    val authToken: String = ItemDownloader.getAuthHeader(downloadableItem, session, client, settings)
    val result = session.downloadWithRetry(downloadUrl, downloadedFile, downloadableItem.size,
             myProgress, authToken)
    // Any result other than DownloadSuccess shows an error. A DownloadError supplies its own
    // message, and other kinds use a fixed table entry; cancellation gets its own message first.
    if (result !is DownloadSuccess) {
      if (myProgress.isCancelled()) {
        Dialogs.showError(strings[7])
      }
      val errorMessage = if (result is DownloadError) result.message else strings[11]
      Dialogs.showError(errorMessage)
    }

    try {
      // A non-ExtractableItem makes this cast throw, and the catch reports that through the same
      // dialog as a verification failure.
      PatchVerifier.verify(downloadableItem as ExtractableItem, downloadedFile)
    } catch (e: Throwable) {
      Dialogs.showError(strings[4] + e.message, e)
    }
  }

  companion object {
    /**
     * Filled once in the companion's init, and the code reads it by fixed indices from 1 to 72.
     */
    private val strings: Array<String>

    // Decodes the string table: two blobs of entries, each entry preceded by its length
    init {
      // The table has 73 slots filled by two unpack calls, and the second call continues at the
      // count returned by the first.
      val table = arrayOfNulls<String>(73)
      var count = 0
      count = unpack("", 47, 60, table, count)
      unpack("", 33, 30, table, count)
      @Suppress("UNCHECKED_CAST")
      strings = table as Array<String>
    }

    /**
     * Decodes consecutive entries from blob into table starting at start, and returns the next
     * free index. The first entry's length is firstLength; after each entry the code of the next
     * char gives the following entry's length, and the loop stops once pos reaches the end of
     * blob.
     */
    private fun unpack(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var pos = 0
      while (true) {
        table[count++] = decodeString(key, xorChars(blob.substring(pos, pos + length)))
        pos += length
        if (pos >= blob.length) return count
        length = blob[pos].code
        pos++
      }
    }

    private fun xorChars(source: String): CharArray {
      val chars = source.toCharArray()
      // Only entries shorter than two chars get this extra XOR with 0x32 on their single char.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x32).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, raw: CharArray): String {
      for (i in raw.indices) {
        // Each char is XORed with key xor mask, and the mask cycles through seven values by i % 7.
        // For example, with key 60, index 2 uses 60 xor 104 = 84.
        val mask = when (i % 7) {
          0 -> 28
          1 -> 5
          2 -> 104
          3 -> 65
          4 -> 18
          5 -> 33
          else -> 50
        }
        raw[i] = (raw[i].code xor (key xor mask)).toChar()
      }
      // intern returns the canonical pooled instance of each decoded entry.
      return String(raw).intern()
    }
  }
}
