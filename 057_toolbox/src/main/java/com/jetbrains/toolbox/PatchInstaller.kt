/*
 * Installs a product into a directory, trying downloaded patches first and falling back to a full
 * download and install, then records the installed item as JSON in a state file. install wraps
 * runInstall and writes that state only when the result is not FAILED. runInstall skips work when
 * the saved state already matches the product, empties and recreates the install directory, runs
 * applyPatchItems, and on any patch outcome other than SUCCEEDED empties the directory again and
 * calls installProduct. Both download paths go through downloadItem, which reports problems
 * through ErrorLogger.fail. Log and dialog text comes from a shared table indexed by position.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.download.SettingsApplier
import com.jetbrains.toolbox.model.Chunk
import com.jetbrains.toolbox.model.FileSource
import com.jetbrains.toolbox.model.NamedOwner
import com.jetbrains.toolbox.model.ToolboxItem
import com.jetbrains.toolbox.model.ToolboxSettings
import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

// String table, unpacked from two blobs of length-prefixed chunks
private val strings: Array<String> = unpackStrings()

/**
 * Walks each blob in order: the first chunk's length comes from the triple's char code, and each
 * later chunk is preceded by one char holding its length. Each chunk is decoded with its blob's
 * key and appended, so entries from the first blob take the lower indices. The table holds at most
 * 73 entries.
 */
@Suppress("UNCHECKED_CAST")
private fun unpackStrings(): Array<String> {
    val table = arrayOfNulls<String>(73)
    var count = 0
    for ((blob, firstLength, key) in listOf(Triple("", '!', 15), Triple("", '\n', 95))) {
        var length = firstLength.code
        var pos = 0
        while (true) {
            table[count++] = decodeString(key, toChars(blob.substring(pos, pos + length)))
            pos += length
            if (pos >= blob.length) break
            length = blob[pos].code
            pos++
        }
    }
    return table as Array<String>
}

/**
 * A chunk of exactly one char has that char XORed with 0x1f before decoding; longer chunks pass
 * through unchanged.
 */
private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1f).toChar()
    }
    return chars
}

/**
 * Each char is XORed with the key combined with a mask chosen by position modulo 7, so positions
 * 0, 7 and 14 share one mask. The result is interned.
 */
private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 35
            1 -> 118
            2 -> 41
            3 -> 127
            4 -> 100
            5 -> 97
            else -> 31
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

class PatchInstaller(
    private val product: ToolboxItem,
    private val patches: ItemGroup?,
    private val installDir: File,
    private val stateFile: File,
    private val progress: ProgressReporter,
    private val settings: SettingsManager,
    private val downloader: DownloadHandler,
    private val handlers: List<ItemHandler>,
) {
    // Do the installation or applies the patches. Will remove the content of the install directory before the operation!
    // Returns the result of the installation or patch, with a description of the error if there were some issues.
    suspend fun install(): InstallResult {
        val installResult = runInstall()
        // A failed run returns before the state file is touched, so the previously recorded state
        // stays in place.
        if (installResult.status == InstallStatus.FAILED) {
            // this operation has failed
            return installResult
        }

        // Update app state
        stateFile.runCatching {
            writeText(ToolboxSettings.json.encodeToString(ToolboxItem.serializer(), product))
        }.onFailure {
            // A failed state write keeps the install and patch statuses but adds the file and
            // exception text to the message and passes false as the last argument.
            return InstallResult(
                installResult.status,
                strings[35] + stateFile + strings[61] + it.message,
                installResult.patchStatus,
                false
            )
        }
        Logger.info(strings[70] + "${product.code} ${product.build}" + strings[62] + installDir + ".")
        return installResult
    }

    suspend fun runInstall(): InstallResult {
        if (stateFile.exists()) {
            // An unreadable or unparsable state file is logged and treated as absent, so
            // installation proceeds.
            val currentState = stateFile.runCatching {
                JsonFormat.json.decodeFromString(ToolboxItem.serializer(), readText())
            }.getOrElse {
                Logger.c(it, strings[43] + stateFile)
                null
            }
            if (currentState != null && currentState.isSameProduct(product)) {
                // Same product with matching files per FileExtractor.matches means nothing needs
                // doing.
                if (FileExtractor.matches(currentState, product)) {
                    // No need for installation
                    Logger.info(strings[25])
                    return InstallResult(InstallStatus.ALREADY_HERE)
                } else if (patches != null && patches.items.isNotEmpty()) {
                    // Files differ but patches exist, so execution falls through to patching.
                    Logger.c(strings[50] + installDir)
                } else {
                    // Patches are missing and we don't do a full download, do nothing
                    Logger.b(strings[52])
                    // Files differ and there are no patches; this returns ALREADY_HERE rather than
                    // starting a full download.
                    return InstallResult(InstallStatus.ALREADY_HERE)
                }
            }
        }

        // Prepare the installation
        kotlin.runCatching {
            // The install directory is emptied and recreated before patches are applied into it.
            ensureInstallDir()
        }.onFailure {
            Logger.b(strings[20] + it.message)
            return InstallResult(InstallStatus.FAILED, strings[15] + it.message, null, false)
        }

        // Let's try to apply the patches first
        val patchApplyState = patches?.let {
            kotlin.runCatching {
                // Download and apply failures come back as statuses; only exceptions thrown out of
                // applyPatchItems land here and are reported as FAILED with FAILED_DOWNLOAD.
                applyPatchItems(it)
            }.getOrElse {
                Logger.c(strings[39] + it.message + " $patches")
                return InstallResult(
                    InstallStatus.FAILED,
                    it.message ?: strings[14],
                    PatchStatus.FAILED_DOWNLOAD,
                )
            }.also { patchStatus ->
                if (patchStatus == PatchStatus.SUCCEEDED) {
                    // A successful patch run ends the operation without a full download.
                    return InstallResult(InstallStatus.SUCCEEDED, "", patchStatus)
                }

                // Logs which kind of patch failure happened, then empties the directory again so
                // the full install does not start on partial patch output.
                Logger.c("${strings[71]}${if (patchStatus == PatchStatus.FAILED_DOWNLOAD) strings[26] else strings[21]}${strings[36]}")

                // Prepare the installation
                runCatching {
                    ensureInstallDir()
                }.onFailure {
                    Logger.b(strings[15] + it.message)
                    return InstallResult(InstallStatus.FAILED, strings[15] + it.message, null, false)
                }
            }
        } ?: PatchStatus.NO_PATCHES

        // This is still running fine, so continue the installation
        return runCatching {
            // The patch status is reported alongside the full install outcome whichever way it
            // ends.
            installProduct()
        }.fold(
            onSuccess = {
                InstallResult(InstallStatus.SUCCEEDED, "", patchApplyState)
            },
            onFailure = {
                InstallResult(
                    InstallStatus.FAILED,
                    it.message
                        ?: strings[32],
                    patchApplyState,
                )
            }
        )
    }

    /**
     * The temporary directory holds the downloaded file and is deleted both when an exception
     * escapes (by the catch, which rethrows) and after success.
     */
    suspend fun installProduct() = Files.createTempDirectory(strings[6]).toFile().let {
        val tempFile = File(it, strings[44])
        try {
            val productName = product.displayName
            val productVersion = product.version
            val message = DialogMessage(
                getI18n().tr(strings[53], productName, productVersion),
                getI18n().tr(strings[47])
            )
            // The progress total for the download phase is the product size.
            progress.update(ProgressMode.NORMAL, product.size, message)
            try {
                // Download errors are logged and handed to ErrorLogger.fail with the original
                // cause attached.
                downloadItem(HttpDownloader(settings), product, tempFile, progress)
            } catch (err: Throwable) {
                Logger.c(err, strings[5] + err.message)
                ErrorLogger.fail(
                    strings[16] + err.message,
                    err
                )
            }

            // One product code, compared against a table entry, gets its own dialog text pair
            // during installation.
            val productMessage = if (product.code == strings[37]) {
                DialogMessage(
                    getI18n().tr(strings[34], productName, productVersion),
                    getI18n().tr(strings[13])
                )
            } else {
                DialogMessage(
                    getI18n().tr(strings[40], productName, productVersion),
                    getI18n().tr(strings[10])
                )
            }

            // Installation is shown as indeterminate with a total of 1, since it reports no byte
            // progress.
            progress.update(ProgressMode.INDETERMINATE, 1, productMessage)
            try {
                Installer(product, tempFile, installDir).install()
            } catch (err: Throwable) {
                Logger.c(err, strings[8] + err.message)
                ErrorLogger.fail(
                    strings[19] + err.message,
                    err
                )
            }
        } catch (err: Throwable) {
            it.deleteRecursively()
            throw err
        }
        it.deleteRecursively()
        Logger.info(strings[2] + "${product.code} ${product.build}" + strings[42] + installDir + ".")
    }

    /**
     * Downloads every patch into a temporary working directory first, then applies them all in one
     * pass. Any download failure returns FAILED_DOWNLOAD, an apply failure returns FAILED,
     * otherwise SUCCEEDED. The working directory is deleted on every path.
     */
    private suspend fun applyPatchItems(patches: ItemGroup): PatchStatus {
        val myDownloader = HttpDownloader(settings)
        val workingDir = Files.createTempDirectory(strings[17]).toFile()

        try {
            // Calculate overall download size from the patches' size to correctly set progress indicator values
            var downloadSize: Long = 0
            // For example, patches of 10 and 30 bytes give a progress total of 40.
            patches.items.forEach {
                downloadSize += it.downloadSize
            }
            val message = DialogMessage(
                getI18n().tr(strings[4], product.displayName, product.version),
                getI18n().tr(strings[1])
            )
            progress.update(ProgressMode.NORMAL, downloadSize, message)
            val patchItemPairs = ArrayList<Pair<Chunk, File>>()

            patches.items.forEach {
                // Files are numbered from the current list size plus one, so the first patch gets
                // suffix 1 and the second 2.
                val downloadFile =
                    File(workingDir, strings[54] + "${patchItemPairs.size + 1}")

                // Cancellation is checked before each patch download, not during the apply step.
                if (progress.isCanceled()) {
                    ErrorLogger.fail(strings[55])
                }
                Logger.a(strings[59] + it)

                kotlin.runCatching {
                    downloadItem(myDownloader, it, downloadFile, progress)
                }.onFailure { err ->
                    Logger.c(err, strings[11] + it + strings[69] + err.message)
                    workingDir.deleteRecursively()
                    return PatchStatus.FAILED_DOWNLOAD
                }
                // Pairs keep the group's order, and that order is handed to PatchApplier2.
                patchItemPairs.add(it to downloadFile)
            }
            Logger.info(strings[29])

            val extractingMessage = DialogMessage(
                getI18n().tr(strings[65], product.displayName, product.version),
                getI18n().tr(strings[24])
            )
            // Actually apply the patches
            progress.update(ProgressMode.INDETERMINATE, 1, extractingMessage)
            kotlin.runCatching {
                PatchApplier2(patches.info, patchItemPairs, installDir, handlers).apply()
            }.onFailure { err ->
                Logger.error(
                    err,
                    strings[48] + err.message
                )
                workingDir.deleteRecursively()
                return PatchStatus.FAILED
            }
        } catch (err: Throwable) {
            workingDir.deleteRecursively()
            throw err
        }
        workingDir.deleteRecursively()
        return PatchStatus.SUCCEEDED
    }

    // Fails through ErrorLogger if the install directory cannot be prepared
    private fun ensureInstallDir() {
        val targetDir = installDir

        // A delete failure is logged and passed to ErrorLogger.fail with its cause.
        val deleteFail = runCatching {
            FileUtils.deleteRecursively(targetDir)
        }.exceptionOrNull()

        if (deleteFail != null) {
            Logger.b(deleteFail, strings[68] + targetDir + " ${deleteFail.message}")
            ErrorLogger.fail(strings[9] + targetDir, deleteFail)
        }

        // The mkdirs return value is ignored; existence is checked afterwards, which also accepts
        // a directory that already existed.
        targetDir.mkdirs()
        if (!targetDir.exists()) {
            Logger.info(strings[56] + targetDir)
            ErrorLogger.fail(
                strings[0] + targetDir
            )
        }
    }

    /**
     * The item's name serves as the download URL.
     */
    private suspend fun downloadItem(
        session: HttpDownloader,
        downloadableItem: NamedOwner,
        downloadedFile: File,
        myProgress: ProgressReporter,
    ) {
        val url = downloadableItem.name
        Logger.info(strings[23] + downloadableItem)
        // The customizer is built from the item, the session, the shared download handler and the
        // settings.
        val customizer = SettingsApplier.customizerFor(
            downloadableItem, session,
            downloader,
            settings
        )
        when (val result = session.downloadWithRetry(
            url,
            downloadedFile,
            downloadableItem.size,
            myProgress,
            customizer
        )) {
            is WarningResult -> {
                try {
                    // Only a WarningResult counts as a finished download, and the file is then
                    // verified. An item that is not a FileSource throws on the cast; that
                    // exception is caught here and passed on to ErrorLogger.fail.
                    FileExtractor.verify(downloadableItem as FileSource, downloadedFile)
                } catch (err: Throwable) {
                    ErrorLogger.fail(
                        strings[66] + err.message,
                        err
                    )
                }
            }

            else -> {
                // Cancellation gets its own message ahead of the general failure below.
                if (myProgress.isCanceled()) {
                    ErrorLogger.fail(
                        strings[38]
                    )
                }
                // An ErrorResult contributes its own message; any other result gets a generic one.
                ErrorLogger.fail(
                    if (result is ErrorResult) result.message else strings[49]
                )
            }
        }
    }
}
