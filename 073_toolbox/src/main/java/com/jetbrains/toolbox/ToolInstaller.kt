/*
 * Installs one product into a directory, preferring a chain of patches and falling back to a full
 * package download, and records the requested manifest in a state file. run compares the manifest
 * saved in the state file with the requested one to skip work, clears the install directory, then
 * tries applyPatches before fetchPackage. writeState calls run and saves the manifest unless the
 * result is FAILED. Both download paths go through downloadItem, which fetches one item with an
 * optional auth header and then verifies it, and each path works in a temporary directory that a
 * finally block deletes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.auth.getAuthHeaderIfRequired
import com.jetbrains.toolbox.serialization.AppManifest
import com.jetbrains.toolbox.serialization.DescribedItem
import com.jetbrains.toolbox.serialization.EventBatch
import com.jetbrains.toolbox.serialization.ToolboxSettings
import com.jetbrains.toolbox.serialization.UpdateInfo
import java.io.File
import java.nio.file.Files
import org.tinylog.b.VX

/**
 * When patches is null, run skips patching entirely and reports NO_PATCHES; steps is only handed
 * on to PatchApplier.
 */
class ToolInstaller(
    private val product: AppManifest,
    private val patches: GraphNode?,
    private val installDir: File,
    private val stateFile: File,
    private val progress: ProgressController,
    private val network: Downloader,
    private val storage: SettingsStore,
    private val steps: List<ProductInfo>,
) {

    suspend fun writeState(): OperationResult {
        val result = run()
        // The manifest is saved for every other code, ALREADY_HERE included, so the state file
        // always describes the product last requested.
        if (result.code == ResultCode.FAILED) return result

        try {
            stateFile.writeText(ToolboxSettings.json.encodeToString(AppManifest.serializer(), product))
        } catch (e: Throwable) {
            // A failed write keeps run's code and patch status but replaces the message with one
            // built from the state file path and the exception text.
            return OperationResult(result.code, strings[47] + stateFile + strings[36] + e.message, result.patchStatus, false)
        }

        VX.j.b(strings[25] + product.appId + ' ' + product.build + strings[55] + installDir + '.')
        return result
    }

    suspend fun run(): OperationResult {
        if (stateFile.exists()) {
            // An unreadable or unparsable state file yields null, which is treated like having no
            // earlier install.
            val oldManifest = try {
                lenientJson.decodeFromString(AppManifest.serializer(), stateFile.readText())
            } catch (e: Throwable) {
                VX.j.c(e, strings[54] + stateFile)
                null
            }

            if (oldManifest != null && oldManifest.matches(product)) {
                // Same product with a shared checksum means the files on disk already match, so
                // nothing is cleared or downloaded.
                if (ItemVerifier.instance.sharesChecksum(oldManifest, product)) {
                    VX.j.b(strings[27])
                    return OperationResult(ResultCode.ALREADY_HERE)
                } else if (patches == null || patches.items.isEmpty()) {
                    VX.j.c(strings[46])
                    return OperationResult(ResultCode.ALREADY_HERE)
                } else {
                    VX.j.d(strings[16] + installDir)
                }
            }
        }

        try {
            // The directory is emptied before either path writes into it; a failure here ends run
            // with FAILED before any download starts.
            prepareDirectory()
        } catch (e: Throwable) {
            VX.j.c(strings[4] + e.message)
            return OperationResult(ResultCode.FAILED, strings[37] + e.message)
        }

        val patchStatus: PatchStatus

        if (patches == null) {
            patchStatus = PatchStatus.NO_PATCHES
        } else {
            val patchApplicationStatus = try {
                applyPatches(patches)
            } catch (e: Throwable) {
                VX.j.d(strings[50] + e.message + ' ' + patches)
                return OperationResult(ResultCode.FAILED, e.message ?: strings[43], PatchStatus.FAILED_DOWNLOAD)
            }
            // A successful patch returns at once, so fetchPackage is not reached.
            if (patchApplicationStatus == PatchStatus.SUCCEEDED) {
                return OperationResult(ResultCode.SUCCEEDED, "", patchApplicationStatus)
            }

            // patching attempt failed, we should be clean & endeavour to download the full update
            VX.j.d(strings[0] + (if (patchApplicationStatus == PatchStatus.FAILED_DOWNLOAD) strings[17] else strings[1]) + strings[24])
            patchStatus = patchApplicationStatus

            // A failed patch may have left partial files, so the directory is cleared again, and
            // the failed patch status is still carried into the final result.
            try {
                prepareDirectory()
            } catch (e: Throwable) {
                VX.j.c(strings[37] + e.message)
                return OperationResult(ResultCode.FAILED, strings[37] + e.message)
            }
        }

        try {
            fetchPackage()
        } catch (e: Throwable) {
            return OperationResult(ResultCode.FAILED, e.message ?: strings[39], patchStatus)
        }

        return OperationResult(ResultCode.SUCCEEDED, "", patchStatus)
    }

    internal suspend fun applyPatches(patches: GraphNode): PatchStatus {
        val session = HttpDownloader(network)
        val patchDir = Files.createTempDirectory(strings[3]).toFile()
        val patchFiles = mutableListOf<Pair<UpdateInfo, File>>()

        try {
            // The progress total is the sum of all patch sizes, for example patches of 100 and 250
            // bytes give 350.
            val totalSize = patches.items.sumOf {
                it.sizeBytes
            }

            with(progress) { show(ProgressMode.NORMAL, totalSize, describe(strings[41])) }

            for (patch in patches.items) {
                // File names are numbered from 1 by the count already downloaded: the first patch
                // gets suffix 1, the second 2.
                val patchFile = File(patchDir, strings[29] + (1 + patchFiles.size))
                if (progress.isRunning()) {
                    ErrorReporter.fail(strings[21])
                }

                VX.j.a(strings[56] + patch)
                try {
                    downloadItem(session, patch, patchFile, progress)
                } catch (e: Throwable) {
                    VX.j.c(e, strings[14] + patch + strings[28] + e.message)
                    // One failed download stops the loop; files already fetched are discarded when
                    // the finally block removes patchDir.
                    return PatchStatus.FAILED_DOWNLOAD
                }
                patchFiles.add(Pair(patch, patchFile))
            }

            VX.j.b(strings[9])
            with(progress) { show(ProgressMode.INDETERMINATE, 1, describe(strings[48]), false) }

            try {
                // Patches are applied only after every one has been downloaded, in the order they
                // appear in patches.items.
                PatchApplier(patches.metadata, patchFiles, installDir, steps).applyPatches()
            } catch (e: Throwable) {
                VX.j.d(e, strings[6] + e.message)
                return PatchStatus.FAILED
            }

            // patching applied
            return PatchStatus.SUCCEEDED
        } finally {
            // Runs on every return above, success or failure, so no temporary patch files remain.
            patchDir.deleteRecursively()
        }
    }

    suspend fun fetchPackage() {
        val downloadDir = Files.createTempDirectory(strings[5]).toFile()

        try {
            val downloadedFile = File(downloadDir, strings[34])

            with(progress) { show(ProgressMode.NORMAL, product.timestamp, describe(strings[13])) }
            val session = HttpDownloader(network)
            try {
                downloadItem(session, product, downloadedFile, progress)
            } catch (e: Throwable) {
                VX.j.c(e, strings[35] + e.message)
                ErrorReporter.fail(strings[26] + e.message, e)
            }

            // The indeterminate label differs only by whether the product's appId equals one
            // particular entry of strings.
            with(progress) { show(ProgressMode.INDETERMINATE, 1, describe((if (product.appId == strings[11]) strings[7] else strings[19]) + '…'), false) }
            try {
                ToolboxInstaller(product, downloadedFile, installDir).install()
            } catch (e: Throwable) {
                VX.j.c(e, strings[57] + e.message)
                ErrorReporter.fail(strings[52] + e.message, e)
            }
        } finally {
            downloadDir.deleteRecursively()
        }
        VX.j.b(strings[18] + product.appId + ' ' + product.build + strings[15] + installDir + '.')
    }

    /**
     * With name "App", version "1.0" and action "Installing" this gives "App 1.0 Installing"; an
     * empty version drops the middle part.
     */
    private fun describe(action: String) = if (product.version == "") product.name + " " + action else product.name + " " + product.version + " " + action

    private fun prepareDirectory() {
        try {
            clearDirectory(installDir)
        } catch (e: Throwable) {
            VX.j.b(e, strings[2] + installDir + ' ' + e.message)
            ErrorReporter.fail(strings[40] + installDir, e)
        }

        val pointer: File = installDir

        // mkdirs returns false when the directory already exists, so exists is checked too before
        // treating this as a failure.
        if (pointer.mkdirs() || pointer.exists()) return
        VX.j.b(strings[53] + installDir)
        ErrorReporter.fail(strings[20] + installDir)
    }

    internal suspend fun downloadItem (session: HttpDownloader, downloadableItem: DescribedItem, downloadedFile: File, myProgress: ProgressController) {
        val title = downloadableItem.title

        VX.j.b(strings[31] + downloadableItem)

        // The auth header is resolved before the download starts and is null when none is needed.
        val authHeader: String? = getAuthHeaderIfRequired(downloadableItem, session, storage, network)

        val result = session.download(
            title, downloadedFile, downloadableItem.timestamp,
            myProgress, authHeader
        )

        // Any result other than StatusRecord is failed with the name carried by a TargetSetting,
        // or with a fixed message for other result types.
        if (result !is StatusRecord) {
            if (myProgress.isRunning()) {
                ErrorReporter.fail(strings[38])
            }
            ErrorReporter.fail(if (result is TargetSetting) result.name else strings[8])
        }

        try {
            // The downloaded file is verified as an EventBatch, so every item passed here must
            // have that runtime type.
            ItemVerifier.instance.verifyItem(downloadableItem as EventBatch, downloadedFile)
        } catch (e: Throwable) {
            ErrorReporter.fail(strings[51] + e.message, e)
        }
    }
    companion object {
        private val strings: Array<String>

        // The messages are stored encoded in two blocks and decoded once when the class is loaded.
        init {
            val decoded = arrayOfNulls<String>(58)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = '\n'.code
            var offset = -1
            var key = 75
            var lastBlock = false
            // Each entry is a chunk whose length is given by the character just before it, which
            // offset++ skips; the first chunk of each block has a preset length. When a block is
            // used up the loop moves to the second block with its own key, and stops after that.
            while (true) {
                offset++
                decoded[count++] = decode(key, xored(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = encoded[offset].code
                    continue
                }
                if (lastBlock) break
                encoded = ""
                length = encoded.length
                chunkLength = '\u000c'.code
                offset = -1
                key = 20
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        /**
         * Only a body of one character has its first character flipped here; longer bodies are
         * returned unchanged.
         */
        private fun xored(body: String) : CharArray = body.toCharArray().apply {
            if (size < 2) this[0] = (this[0].code xor 0x2f).toChar()
        }

        /**
         * Every character is XORed with the key combined with one of seven masks picked by index
         * mod 7, so the pattern repeats every seven characters; the result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 63
                    1 -> 72
                    2 -> 75
                    3 -> 8
                    4 -> 35
                    5 -> 58
                    else -> 47
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
