/*
 * Installs one feed item into a target directory and records what was installed in a marker file.
 * start runs doFetchAndInstall inside a download session, then writes the item as JSON to the
 * marker unless the outcome is FAILED. doFetchAndInstall reads the marker to skip work when the
 * same build is present. Otherwise it wipes and recreates the directory, tries patchInstall when a
 * patch sequence is given, and falls back to fullInstall. Both paths fetch archives through
 * downloadItem, which downloads with an optional auth header and verifies the file's signature.
 * Messages come from a table decoded once in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.DownloadableItem
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.datamodel.RemoteSignatureItem
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.download.getAuthHeaderIfRequired
import com.jetbrains.toolbox.i18n.i18n
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger
import java.io.File

/**
 * Downloads and extracts a package to the target directory based on the offered [item].
 *
 * If a [patch] sequence is given, patching the existing installation is tried first.
 */
class ApplicationInstallerAction(
  private val item : RemoteFeedItem,
  private val patch : InstallPatchSequence?,
  private val targetDirectory : File,
  private val targetMarkerFile : File,
  private val progress : ActionProgress,
  private val downloadManager: DownloadManager,
  private val accountManager: AccountManager,
  private val activationHandlers : List<ApplicationHandler> = emptyList()
) {

  /**
   * Checks if the application is already installed and equal by signature to the offer.
   * If so returns without performing any installation steps.
   *
   * Otherwise patches or downloads and installs the application, logging the lifecycle messages.
   *
   * Upon success it writes the content of [item] to [targetMarkerFile].
   *
   * @return outcome slightly more detailed than a boolean.
   */
  suspend fun start() : InstallResult {
    // The whole fetch runs in the coroutine context returned by createSession, so every download
    // started below runs within that one session.
    val result = withContext(downloadManager.createSession()) {
      doFetchAndInstall()
    }

    // do not write out the item when the whole process failed
    if (result.details == InstallOutcome.FAILED) {
      return result
    }

    try {
      // ALREADY_HERE also reaches this line, so the marker is rewritten with the offered item even
      // when nothing was installed.
      targetMarkerFile.writeText(SelfSettings.diskWriter.encodeToString(RemoteFeedItem.serializer(), item))
    } catch (t : Throwable) {
      // A marker write failure keeps the install outcome and patch detail but replaces the message
      // with the error text.
      return InstallResult(result.details, strings[7] + targetMarkerFile + strings[44] + t.message, result.patchDetails)
    }

    Logger.info(strings[35] + item.applicationType + " " + item.build + strings[0] + targetDirectory)
    return result
  }

  /**
   * Performs the actual work.
   */
  suspend fun doFetchAndInstall() : InstallResult {
    // A marker that cannot be parsed is logged and treated as if nothing were installed, which
    // leads to a reinstall.
    if (targetMarkerFile.exists()) {
      val installedItem = try {
        jsonx.decodeFromString(RemoteFeedItem.serializer(), targetMarkerFile.readText())
      } catch (t : Throwable) {
        Logger.warn(t, strings[37] + targetMarkerFile)
        null
      }

      if (installedItem?.isEqualByID(item) == true) {
        // we know the application is here already

        if (ApplicationPackageVerifier.isSameBySignature(installedItem, item)) {
          // installation is up to date, nothing to do.
          Logger.info(strings[41])
          return InstallResult(InstallOutcome.ALREADY_HERE)
        }
        else if (patch == null || patch.patches.isEmpty()) {
          // The same ID with a different signature and no patches to apply still counts as
          // ALREADY_HERE, so no full download happens.
          Logger.warn(strings[34])
          return InstallResult(InstallOutcome.ALREADY_HERE)
        }
        else {
          // Here the signatures differ and patches exist, so execution falls through to the patch
          // path below.
          Logger.error(strings[26] + targetDirectory)
        }
      }
    }

    try {
      // The target directory is deleted and recreated before any patching or full install begins.
      prepareTargetDirectory()
    } catch (t : Throwable) {
      Logger.warn(strings[12] + t.message)
      return InstallResult(InstallOutcome.FAILED, strings[53] + t.message)
    }

    var fullDetail = PatchOutcome.NO_PATCHES

    if (patch != null) {
      // do patching of the package

      val outcome =
        try {
          patchInstall(patch)
        }
        catch (t: Throwable) {
          Logger.error(strings[46] + t.message + " " + patch)
          // An exception thrown out of patchInstall, such as a cancellation, ends the whole
          // install as FAILED and skips the full-install fallback.
          return InstallResult(InstallOutcome.FAILED, t.message ?: strings[29], PatchOutcome.FAILED_DOWNLOAD)
        }

      if (outcome == PatchOutcome.SUCCEEDED) {
        // we patched successfully, nothing to do here
        return InstallResult(InstallOutcome.SUCCEEDED, "", outcome)
      }

      // full install procedure
      val statusString = if (outcome == PatchOutcome.FAILED_DOWNLOAD) strings[15] else strings[1]
      Logger.error(strings[10] + statusString + strings[49])

      // The patch outcome is kept so the final result can show why the full install was needed.
      fullDetail = outcome
      try {
        // The directory is wiped again so that files left by the failed patch attempt are cleared
        // before extraction.
        prepareTargetDirectory()
      } catch (t: Throwable) {
        Logger.warn(strings[53] + t.message)
        return InstallResult(InstallOutcome.FAILED, strings[53] + t.message)
      }
    }

    return try {
      fullInstall()
      InstallResult(InstallOutcome.SUCCEEDED, "", fullDetail)
    } catch (t : Throwable) {
      InstallResult(InstallOutcome.FAILED, t.message ?: strings[38], fullDetail)
    }
  }

  /**
   * Downloads the whole package and extracts it into the target directory.
   */
  private suspend fun fullInstall() {
    // The progress total is the item's download size, so the bar tracks bytes while the archive
    // downloads.
    progress.reset(ActionProgress.ProgressType.NORMAL, item.downloadSize, i18n.tr(strings[18]))
    val archiveFile = try {
      downloadItem(item, progress)
    }
    catch (t : Throwable) {
      Logger.warn(t, strings[19] + t.message)
      errorResult(strings[14] + t.message, t)
    }

    // Extraction has no byte measure, so progress switches to an indeterminate phase with a total
    // of 1.
    progress.reset(ActionProgress.ProgressType.INDETERMINATE, 1, i18n.tr(strings[17]), false)
    try {
      ApplicationPackageExtractor(item, archiveFile, targetDirectory).extract()
    } catch (t: Throwable) {
      Logger.warn(t, strings[13] + t.message)
      errorResult(strings[22] + t.message, t)
    }

    Logger.info(strings[33] + item.applicationType + " " + item.build + strings[28] + targetDirectory)
  }

  private fun uniqueDownloadFilename(item : DownloadableItem) : File {
    val directory = downloadManager.downloadDirectory
    val remoteFilename = filenameFromUrl(item.downloadUrl)
    // The name is built from the first nine characters of the first checksum followed by the URL's
    // file name, for example "abcdef0123…" and "app.tar.gz" give "abcdef012app.tar.gz".
    return directory / (item.checksums.firstOrNull()?.value?.substring(0..8) + remoteFilename)
  }

  /**
   * Downloads all patches of [patches] and applies them onto the target directory.
   */
  private suspend fun patchInstall(patches : InstallPatchSequence) : PatchOutcome {

    // One shared bar covers all patch downloads, for example patches of 10 and 5 units give a
    // total of 15.
    progress.reset(
      ActionProgress.ProgressType.NORMAL,
      patches.patches.sumOf { it.size },
      i18n.tr(strings[39]))

    val patchArchives = mutableListOf<Pair<RemotePatchItem, File>>()
    for (patch in patches.patches) {
      // Cancellation is checked before each patch download starts, not during a download.
      if (progress.state.value.isCanceled()) {
        errorResult(strings[52])
      }

      Logger.debug(strings[47] + patch)
      try {
        // Each archive is paired with its patch, and the list keeps the sequence's order for the
        // patcher.
        patchArchives.add(patch to downloadItem(patch, progress))
      }
      catch (t : Throwable) {
        Logger.warn(t, strings[23] + patch + strings[4] + t.message)
        // A single failed download stops the patch attempt, and the caller then runs a full
        // install.
        return PatchOutcome.FAILED_DOWNLOAD
      }
    }

    Logger.info(strings[9])

    progress.reset(ActionProgress.ProgressType.INDETERMINATE, 1, i18n.tr(strings[48]), false)
    try {
      ApplicationPackagePatcher(patches.baseItem, patchArchives, targetDirectory, activationHandlers).execute()
    } catch (t : Throwable) {
      Logger.error(t, strings[42] + t.message)
      return PatchOutcome.FAILED
    }

    return PatchOutcome.SUCCEEDED
  }

  private fun prepareTargetDirectory() {
    // create the target directory,
    val archiveOutputDirectory = targetDirectory

    try {
      removeDirectoryRecursive(archiveOutputDirectory)
    } catch (t: Throwable) {
      Logger.info(t, strings[20] + archiveOutputDirectory + " " + t.message)
      // Failure to delete the old directory is logged and escalated through errorResult.
      errorResult(strings[8] + archiveOutputDirectory, t)
    }

    archiveOutputDirectory.mkdirs()

    // The result of mkdirs is not checked, so this existence test is what detects a failed
    // creation.
    if (!archiveOutputDirectory.exists()) {
      Logger.info(strings[32] + archiveOutputDirectory)
      errorResult(strings[27] + archiveOutputDirectory)
    }
  }

  private suspend fun downloadItem(downloadableItem: DownloadableItem, myProgress : ActionProgress) : File {
    val downloadUrl = downloadableItem.downloadUrl

    Logger.info(strings[31] + downloadableItem)

    val authHeader = getAuthHeaderIfRequired(downloadableItem, accountManager)
    val downloadDestination = uniqueDownloadFilename(downloadableItem)

    val result = downloadManager.fileDownloader.getFile(
      downloadUrl,
      downloadDestination,
      downloadableItem.downloadSize,
      myProgress,
      authHeader)

    if (result !is DownloadResult.Downloaded) {
      // Cancellation is checked first so that a cancelled download gets its own message rather
      // than a generic failure.
      if (myProgress.state.value.isCanceled()) {
        errorResult(strings[51])
      }

      errorResult(if (result is DownloadResult.Failed) result.error else strings[40])
    }

    try {
      // An item that is not a RemoteSignatureItem fails the cast here, which is caught like a
      // failed verification.
      ApplicationPackageVerifier.verify(downloadableItem as RemoteSignatureItem, downloadDestination)
    }
    catch (t : Throwable) {
      // The file is deleted so that an unverified download is not left at the destination path.
      downloadDestination.delete()
      errorResult(strings[3] + t.message, t)
    }

    return downloadDestination
  }

  companion object {
    // message table, stored encoded in two parts with different keys
    private val strings: Array<String> = run {
      // The table has 54 slots, and each decoded chunk fills the next one.
      val table = arrayOfNulls<String>(54)
      var count = 0
      var encoded = ""
      var length = encoded.length
      var chunkLength = 15
      var position = -1
      var key = 61
      var lastPart = false
      while (true) {
        position++
        table[count++] = decode(key, toChars(encoded.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < length) {
          // The character right after a chunk gives the length of the next chunk.
          chunkLength = encoded[position].code
          continue
        }
        // After the first part runs out, the loop restarts on the second part with its own key and
        // starting chunk length.
        if (lastPart) break
        encoded = ""
        length = encoded.length
        chunkLength = 8
        position = -1
        key = 25
        lastPart = true
      }
      @Suppress("UNCHECKED_CAST")
      table as Array<String>
    }

    private fun toChars(text: String): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        // A chunk of one character gets an extra XOR before the shared decode step.
        chars[0] = (chars[0].code xor 0x48).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every seven characters and is combined with the part's key for each
        // character.
        val mask = when (index % 7) {
          0 -> 126
          1 -> 33
          2 -> 98
          3 -> 4
          4 -> 79
          5 -> 44
          else -> 72
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      // Decoded strings are interned, so equal messages share one instance.
      return String(chars).intern()
    }
  }

}
