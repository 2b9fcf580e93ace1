/*
 * Brings a cache directory up to date with a requested item. install() compares the descriptor
 * saved in downloadFile with the requested item, resets the cache, tries the batch of patches and
 * falls back to a full download plus installer run. saveManifest() wraps install() and, unless the
 * outcome is FAILED, writes the item's descriptor to downloadFile so the next run can recognise
 * what the cache holds. Both the full and patch paths fetch files through downloadItem, which
 * obtains an access token, downloads with progress reporting and verifies the result. Log and
 * user-visible texts come from the strings array built once in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.auth.TokenProvider
import com.jetbrains.toolbox.model.AccountHolder
import com.jetbrains.toolbox.model.PatchInfo
import com.jetbrains.toolbox.model.PluginDescriptor
import com.jetbrains.toolbox.model.ToolboxSettings
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.file.Files

/**
 * Logic related to downloading the IDE update and running the IDE installer.
 */
class UpdateInstaller2 (
    private val item: PluginDescriptor,
    private val patches: ItemBatch?,
    private val cacheDir: File,
    private val downloadFile: File,
    private val progress: ProgressController,
    private val settings: SettingsManager,
    private val httpClient: AuthTokenRepository,
    private val observers: List<PipelineHandler>,
) {
    /**
     * Run the installation pipeline and, unless it failed, persist the
     * descriptor of the installed item to [downloadFile].
     */
    suspend fun saveManifest(): PatchRequest {
        // A FAILED outcome returns immediately, so downloadFile is written only after a non-failed
        // install.
        val result = install()

        if (result.descriptor == InstallStatus.FAILED) {
            return result
        }

        try {
            val string = ToolboxSettings.jsonFormat.encodeToString(PluginDescriptor.serializer(), item)
            downloadFile.writeText(string)
        } catch (ex: Throwable) {
            // A serialization or write error keeps the install status and patch result but
            // replaces the message and passes false as the last argument.
            return PatchRequest(
                result.descriptor,
                strings[32]+downloadFile+strings[0]+ex.message,
                result.patches,
                false
            )
        }

        Logger.info(strings[7]+item.idField+' '+item.build+ strings[62] + cacheDir + '.')
        return result
    }
    /**
     * Start the installation process.
     * 1. If the descriptor file describes the requested item
     *      a. If it matches the item, or there are no patches, stop the
     *         install pipeline, an update is not needed.
     *      b. Otherwise continue to 2.
     * 2. Reset the cache dir
     * 3. Apply patches to cache dir, if there are any
     *      a. If patching is successful, exit pipeline
     *      b. If patching is unsuccessful, reset the cache dir again.
     * 4. Download the full update to cache dir
     */
    suspend fun install(): PatchRequest {
        // A read or parse error is logged and treated like an absent descriptor, so the code goes
        // on to a fresh install.
        if (downloadFile.exists()) {
            val descriptor = try {
                val loaded = downloadFile.readText()
                json.decodeFromString<PluginDescriptor>(PluginDescriptor.serializer(), loaded)
            } catch (ex: Throwable) {
                Logger.c(ex, strings[51] + downloadFile)
                null
            }
            when {
                // No descriptor or a descriptor of a different item matches this empty branch and
                // falls through to the cache reset below.
                descriptor == null || !descriptor.isSameItem(item) -> {
                }
                PackageVerifier.overlaps(descriptor, item) -> {
                    Logger.info(strings[56])
                    return PatchRequest(InstallStatus.ALREADY_HERE)
                }
                // For the same item with a null or empty patch batch, install also reports
                // ALREADY_HERE without downloading the full update.
                patches == null || patches.items.isEmpty() -> {
                    Logger.b(strings[53])
                    return PatchRequest(InstallStatus.ALREADY_HERE)
                }
                else -> {
                    // Reached only for the same item when overlaps is false and patches exist; the
                    // pipeline continues with a reset.
                    Logger.c(strings[71]+cacheDir)
                }
            }
        }

        try {
            // A failure in the first reset returns FAILED without any patch result.
            resetCacheDir()
        } catch (ex: Throwable) {
            Logger.b(strings[9]+ex.message)
            return PatchRequest(InstallStatus.FAILED, strings[29]+ex.message)
        }


        // A null batch yields NO_PATCHES. A Throwable escaping applyPatches ends install as FAILED
        // with FAILED_DOWNLOAD and no full download is attempted.
        val patchResult = patches?.let {
            try {
                applyPatches(it)
            } catch (ex: Throwable) {
                Logger.c(strings[26]+ex.message+' '+patches)
                return PatchRequest(InstallStatus.FAILED, ex.message ?: strings[67], PatchResult.FAILED_DOWNLOAD)
            }
        } ?: PatchResult.NO_PATCHES

        // Only a successful patch run skips the full download.
        if (patchResult == PatchResult.SUCCEEDED) {
            return PatchRequest(InstallStatus.SUCCEEDED, "", patchResult)
        } else {
            // Only a failed patch attempt needs the cache dir to be reset again
            if (patches != null) {
                // FAILED_DOWNLOAD selects one log reason; any other non-success result, such as
                // FAILED from the applier, selects the other.
                val failureReason =
                    if (patchResult == PatchResult.FAILED_DOWNLOAD) strings[3] else strings[37]
                Logger.c(
                    strings[16]+
                            failureReason + strings[28]
                )

                try {
                    // The second reset removes partially patched files before the full installer
                    // writes into cacheDir.
                    resetCacheDir()
                } catch (ex: Throwable) {
                    Logger.b(strings[29]+ex.message)
                    return PatchRequest(InstallStatus.FAILED, strings[29]+ex.message)
                }
            }

            try {
                // The returned patchResult records why the full download ran, e.g. NO_PATCHES when
                // the batch was null or FAILED when applying patches failed.
                downloadUpdate()
                return PatchRequest(InstallStatus.SUCCEEDED, "", patchResult)
            } catch (ex: Throwable) {
                return PatchRequest(
                    InstallStatus.FAILED,
                    ex.message ?: strings[14],
                    patchResult
                )
            }
        }
    }

    /**
     * Download the full product from the Internet, install it in [cacheDir]
     */
    suspend fun downloadUpdate() {
        // The temporary directory holds only the downloaded archive and is removed in the finally
        // block whether download and install succeed or not.
        val downloadDir = Files.createTempDirectory(strings[65]).toFile()
        try {
            val archFile = File(downloadDir, strings[55])

            // Download progress is reported against item.size in NORMAL mode; the install phase
            // later switches to INDETERMINATE with a total of 1.
            progress.show(
                ProgressMode.NORMAL,
                item.size,
                Message(
                    i18n.tr(strings[1], item.name, item.version),
                    i18n.tr(strings[10])
                )
            )

            val downloader = HttpDownloader(settings)

            try {
                downloadItem(downloader, item, archFile, progress)
            } catch (ex: Throwable) {
                // Download errors are logged and handed to Failures.failWith with the original
                // exception as cause.
                Logger.c(ex, strings[57] + ex.message)
                Failures.failWith(strings[41] + ex.message, ex)
            }

            val name = item.name
            val version = item.version
            // The installing message differs only when item.idField equals one specific entry of
            // strings.
            val installMessage = if (item.idField == strings[60]) {
                Message(
                    i18n.tr(strings[30], name, version),
                    i18n.tr(strings[44])
                )
            } else {
                Message(
                    i18n.tr(strings[35], name, version),
                    i18n.tr(strings[19])
                )
            }
            progress.show(
                ProgressMode.INDETERMINATE,
                1,
                installMessage,
                false
            )

            try {
                // AppInstaller receives the archive and cacheDir as its target; its errors are
                // logged and passed on to Failures.failWith with their cause.
                AppInstaller(item, archFile, cacheDir).install()
            } catch (ex: Throwable) {
                Logger.c(ex, strings[24] + ex.message)
                Failures.failWith(strings[49] + ex.message, ex)
            }
        } finally {
            downloadDir.deleteRecursively()
        }

        // Reached only when both the download and the installer returned normally.
        Logger.info(strings[22]+item.idField+' '+item.build + strings[11] + cacheDir + '.')
    }

    /**
     * Apply all patches in [patches] to [cacheDir].
     */
    suspend fun applyPatches(patches: ItemBatch): PatchResult {
        val downloader = HttpDownloader(settings)
        val outputDir = Files.createTempDirectory(strings[5]).toFile()
        try {
            // The progress total is the sum of all patch sizes, e.g. patches of 10 and 25 bytes
            // give a maximum of 35.
            var bytesToDownload: Long = 0
            patches.items.forEach { bytesToDownload += it.sizeBytes }

            progress.show(
                ProgressMode.NORMAL,
                bytesToDownload,
                Message(
                    i18n.tr(strings[66], item.name, item.version),
                    i18n.tr(strings[8])
                )
            )

            val downloadedPatches = mutableListOf<Pair<PatchInfo, File>>()
            patches.items.forEach {
                // Patch files are numbered from the current list size plus one, so the first patch
                // gets suffix 1 and the second suffix 2.
                val patchFile = File(outputDir, strings[6] + (downloadedPatches.size + 1))
                // Checked before each patch download; when the controller reports isActive the
                // batch is stopped through Failures.failWith.
                if (progress.isActive) {
                    Failures.failWith(strings[59])
                }
                Logger.a(strings[43]+it)
                try {
                    downloadItem(downloader, it, patchFile, progress)
                } catch (ex: Throwable) {
                    Logger.c(ex, strings[54] + it + strings[39] + ex.message)
                    // The first patch that fails to download or verify stops the loop and returns
                    // FAILED_DOWNLOAD; files already fetched are discarded by the finally block.
                    return PatchResult.FAILED_DOWNLOAD
                }
                downloadedPatches.add(it to patchFile)
            }

            Logger.info(strings[33])
            progress.show(
                ProgressMode.INDETERMINATE,
                1,
                Message(
                    i18n.tr(strings[63], item.name, item.version),
                    i18n.tr(strings[50])
                ),
                false
            )

            try {
                // Patches are handed to the applier in download order together with the batch
                // config and observers; any Throwable becomes FAILED, which makes install reset
                // the cache and download the full update.
                PatchApplier2(patches.config, downloadedPatches, cacheDir, observers).apply()
            } catch (ex: Throwable) {
                Logger.error(ex, strings[21] + ex.message)
                return PatchResult.FAILED
            }

            return PatchResult.SUCCEEDED
        } finally {
            outputDir.deleteRecursively()
        }
    }

    /**
     * Delete the cache dir, re-create it and terminate if any part
     * of our operation goes wrong.
     */
    private fun resetCacheDir() {
        val cache = cacheDir
        try {
            // A deletion error is logged and passed to Failures.failWith with its cause.
            FileUtils.deleteRecursively(cache)
        } catch (ex: Throwable) {
            Logger.b(ex, strings[2] + cache + ' ' + ex.message)
            Failures.failWith(strings[38] + cache, ex)
        }

        // mkdirs also returns false when the directory already exists, so the exists check
        // separates that case from a real failure.
        if (!cache.mkdirs() && !cache.exists()) {
            Logger.info(strings[25] + cache)
            Failures.failWith(strings[46] + cache)
        }
    }

    /**
     * Download [downloadableItem] (either full or patch), checking for errors
     * and verifying the downloaded file.
     */
    suspend fun downloadItem(
        session: HttpDownloader,
        downloadableItem: AccountHolder,
        downloadedFile: File,
        myProgress: ProgressController,
    ) {
        val id = downloadableItem.id
        Logger.info(strings[23]+downloadableItem)
        // A token is fetched for each item, so every patch and the full download request their
        // own.
        val token = TokenProvider.fetchAccessToken(
            downloadableItem, session, this.httpClient, settings,
        )

        val result = session.downloadFile(
            id, downloadedFile, downloadableItem.size, myProgress, token,
        )
        // Any result other than StatusInfo is a failure: with an active progress controller a
        // fixed message is used, otherwise an ActionItem's title or a generic string.
        if (result !is StatusInfo) {
            if (myProgress.isActive) {
                Failures.failWith(strings[15])
            } else {
                val msg = when (result) {
                    is ActionItem -> result.title
                    else -> strings[34]
                }
                Failures.failWith(msg)
            }
        }
        try {
            // Verification runs only after a successful download; its error is wrapped with a
            // prefixed message and the original cause.
            PackageVerifier.verify(downloadableItem, downloadedFile)
        } catch (vex: Throwable) {
            Failures.failWith(strings[58] + vex.message, vex)
        }

    }

    /**
     * strings holds 73 entries; every index used in this class points into it, so adding or
     * reordering entries shifts all texts.
     */
    companion object {
        // The strings of this class are stored encoded and decoded once when the class is loaded.
        private val strings: Array<String>

        init {
            // Two data blocks are read chunk by chunk; the character after each chunk gives the
            // next chunk's length, with the first length 2 in the first block and 30 in the
            // second, and each block uses its own key.
            val decoded = arrayOfNulls<String>(73)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 2
            var position = -1
            var key = 105
            var secondPart = false
            while (true) {
                position++
                decoded[count++] = decode(key, toChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = 30
                position = -1
                key = 96
                secondPart = true
            }
            // The cast relies on the loop having filled every one of the 73 slots.
            @Suppress("UNCHECKED_CAST")
            val result = decoded as Array<String>
            strings = result
        }

        /**
         * A single-character chunk has that character XORed with 0x60 before decoding.
         */
        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x60).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key XOR a mask that repeats every 7 positions, and the
         * resulting string is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 88
                    1 -> 10
                    2 -> 106
                    3 -> 108
                    4 -> 82
                    5 -> 82
                    else -> 96
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
