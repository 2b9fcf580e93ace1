/*
 * Installs one product build into installDir and records it in metadataFile. install runs prepare
 * and, unless prepare reports FAILED, writes the target's metadata. prepare skips work when the
 * recorded product already matches the target. Otherwise it wipes the directory and tries the
 * patch group first, falling back to a full archive download when patching does not succeed. Every
 * download goes through download, which checks the bundle once the transfer succeeds, and each
 * temp directory is deleted in a finally block.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

class PatchInstaller(
    private val target: ProductInfo4,
    private val patches: ItemGroup?,
    private val installDir: File,
    private val metadataFile: File,
    private val progressReporter: TransferTask,
    private val fetcher: Config,
    private val extraSteps: List<AbstractPluginHooks>
) {

    /**
     * Metadata is written for both SUCCEEDED and ALREADY_HERE results, so an already installed
     * product has its metadata rewritten with the hashed key.
     */
    fun install(): InstallResult =
        prepare()
            .also { result ->
                if (result.appVersion != AppVersion.FAILED) {
                    try {
                        NodeFileStore.writePrettyFile(metadataFile, target.withHashedKey())
                    } catch (e: Throwable) {
                        // Because also is inline, this return leaves install itself; the original
                        // version and patch mode are kept, the message is replaced, and the last
                        // argument becomes false.
                        return InstallResult(
                            result.appVersion,
                            strings[7] + metadataFile + strings[9] + e.message,
                            result.patchMode,
                            false
                        )
                    }

                    Logger.debug(strings[43] + target.name + ' ' + target.title + strings[35] + installDir + '.')
                }
            }

    /**
     * Decides between skipping, patching and a full install, and turns every exception into a
     * FAILED result instead of throwing.
     */
    fun prepare(): InstallResult {
        if (metadataFile.exists()) {
            val metadata = try {
                NodeFileStore.readTree(metadataFile)
            } catch (e: Throwable) {
                // Unreadable metadata counts as having none, so the code falls through to a fresh
                // install rather than failing.
                Logger.info(e, strings[26] + metadataFile)
                null
            }
            if (metadata != null) {
                val installed = ProductInfo4(metadata)
                if (installed.isSameProduct(target)) {
                    when {
                        BundleVerifier.instance.hasCommonEntry(installed, target) -> {
                            Logger.debug(strings[0])
                            return InstallResult(AppVersion.ALREADY_HERE)
                        }
                        // A matching product with no patch items is left alone even without a
                        // common entry; patches that are present but empty also count as none.
                        patches == null || patches.items.isEmpty() -> {
                            Logger.info(strings[28])
                            return InstallResult(AppVersion.ALREADY_HERE)
                        }
                        else -> {
                            // Falls through on purpose: with patches available the directory is
                            // rebuilt and patched below.
                            Logger.warn(strings[51] + installDir)
                        }
                    }
                }
            }
        }

        try {
            // The install directory is emptied before patching, so patches start from an empty
            // directory.
            prepareDirectory()
        } catch (e: Throwable) {
            Logger.info(strings[30] + e.message)
            return InstallResult(AppVersion.FAILED, strings[5] + e.message)
        }

        var patchMode: PatchMode = PatchMode.NO_PATCHES
        if (patches != null) {
            try {
                patchMode = applyPatches(patches)
            } catch (e: Throwable) {
                Logger.warn(strings[2] + e.message + ' ' + patches)
                // Only an exception thrown out of applyPatches lands here (for example the busy
                // check); ordinary download failures come back as FAILED_DOWNLOAD and fall back to
                // a full install.
                return InstallResult(AppVersion.FAILED, e.message ?: strings[6], PatchMode.FAILED_DOWNLOAD)
            }
            if (patchMode == PatchMode.SUCCEEDED) {
                return InstallResult(AppVersion.SUCCEEDED, "", patchMode)
            } else {
                Logger.warn(strings[37] + (if (patchMode == PatchMode.FAILED_DOWNLOAD) strings[47] else strings[33]) + strings[15])
                try {
                    // Patching may have left partial output, so the directory is wiped again
                    // before the full archive is extracted.
                    prepareDirectory()
                } catch (e: Throwable) {
                    Logger.info(strings[5] + e.message)
                    return InstallResult(AppVersion.FAILED, strings[5] + e.message)
                }
            }
        }
        return try {
            extractAndApply()
            InstallResult(AppVersion.SUCCEEDED, "", patchMode)
        } catch (e: Throwable) {
            // When patches is null the result carries NO_PATCHES; after a failed patch attempt it
            // carries that mode, so callers can see why the full install ran.
            InstallResult(AppVersion.FAILED, e.message ?: strings[40], patchMode)
        }
    }

    fun extractAndApply() {
        // The archive is downloaded into its own temp directory, which the finally block removes
        // whether download or extraction fails.
        val sourceDirectory = Files.createTempDirectory(strings[24]).toFile()
        try {
            val tarballFile = File(sourceDirectory, strings[10])
            progressReporter.updateState(ItemVisibility.NORMAL, target.timestamp, withProductPrefix(strings[3]))
            val downloader = HttpDownloader(fetcher)
            try {
                // The progress total above uses target.timestamp, the same value toTarget passes
                // as the second NamedSize argument.
                download(downloader, target.toTarget(), tarballFile, progressReporter)
            } catch (e: Throwable) {
                Logger.info(e, strings[4] + e.message)
                throw wrapError(strings[32] + e.message, e)
            }
            progressReporter.updateState(
                ItemVisibility.INDETERMINATE,
                1,
                withProductPrefix(strings[31]),
                false
            )
            try {
                // Extraction starts only after download has returned, which means verification has
                // already passed.
                SelfUpdater(target, tarballFile, installDir).execute()
            } catch (e: Throwable) {
                Logger.info(e, strings[53] + e.message)
                throw wrapError(strings[22] + e.message, e)
            }
        } finally {
            sourceDirectory.deleteRecursively()
        }
        // Reached only on success, since both failure paths rethrow.
        Logger.debug(strings[41] + target.name + ' ' + target.title + strings[48] + installDir + '.')
    }

    /**
     * Downloads every patch, then applies them all together; only the busy check throws, all other
     * problems become a PatchMode.
     */
    private fun applyPatches(patchGroup: ItemGroup): PatchMode {
        val downloader = HttpDownloader(fetcher)
        val patchesDirectory = Files.createTempDirectory(strings[36]).toFile()
        try {

            progressReporter.updateState(
                ItemVisibility.NORMAL,
                patchGroup.items.fold(0L) { total, next -> total + next.expiryTime },
                withProductPrefix(strings[38])
            )

            val downloads = patchGroup.items.fold(mutableListOf<Pair<LicenseDetails, File>>()) { patchFiles, next ->
                val patchFile = File(patchesDirectory, strings[18] + (patchFiles.size + 1))
                if (progressReporter.isBusy) {
                    throw wrapError(strings[11])
                }

                Logger.trace(strings[25] + next)
                try {
                    download(downloader, next.toTarget(), patchFile, progressReporter)
                } catch (e: Throwable) {
                    Logger.info(e, strings[20] + next + strings[46] + e.message)
                    // A non-local return out of the inline fold; the finally below still deletes
                    // the patch directory.
                    return PatchMode.FAILED_DOWNLOAD
                }

                patchFiles.add(next to patchFile)
                patchFiles
            }

            Logger.debug(strings[17])
            progressReporter.updateState(
                ItemVisibility.INDETERMINATE,
                1,
                withProductPrefix(strings[50]),
                false
            )

            try {
                // Patches are applied only after all downloads succeed, so a failed download never
                // leaves the directory half patched.
                ToolInstaller(patchGroup.platform, downloads, installDir, extraSteps).installAll()
            } catch (e: Throwable) {
                Logger.warn(e, strings[27] + e.message)
                return PatchMode.FAILED
            }

            return PatchMode.SUCCEEDED
        } finally {
            patchesDirectory.deleteRecursively()
        }
    }

    private fun withProductPrefix(msg: String): String {
        // With prefixedName "A", version "1.2" and msg "done", the result is "A 1.2 done".
        return target.prefixedName + ' ' + target.version + ' ' + msg
    }

    /**
     * Deletes installDir and recreates it empty; any failure is thrown as a wrapped error, which
     * prepare catches.
     */
    private fun prepareDirectory() {
        val dir = installDir
        try {
            FileUtils.deleteRecursively(dir)
        } catch (e: Throwable) {
            Logger.debug(e, strings[21] + dir + ' ' + e.message)
            throw wrapError(strings[1] + dir, e)
        }
        dir.mkdirs()
        // The directory's existence is checked instead of the mkdirs result, so a directory that
        // already exists also passes.
        if (dir.exists()) {
            return
        }
        Logger.debug(strings[13] + dir)
        throw wrapError(strings[44] + dir)
    }

    private fun ProductInfo4.toTarget(): NamedSize {
        return NamedSize(description, timestamp, ChecksumUtils.forDirectory(this))
    }

    private fun LicenseDetails.toTarget(): NamedSize {
        return NamedSize(customerName, expiryTime, ChecksumUtils.forArchive(this))
    }

    /**
     * Uses target.name as the URL and target.size as the expected size; on success the file is
     * checked against target.owner, and any other status throws.
     */
    private fun download(downloader: HttpDownloader, target: NamedSize, destination: File, reporter: TransferTask) {
        val url = target.name
        Logger.trace(strings[16] + url)
        Logger.debug(strings[12] + target)
        val status = downloader.downloadFile(url, destination, target.size, reporter)
        when (status) {
            is Success -> {
                try {
                    BundleVerifier.instance.verify(target.owner, destination)
                } catch (e: Throwable) {
                    throw wrapError(strings[23] + e.message, e)
                }
            }
            else -> {
                // A busy reporter takes precedence, so it gets its own message rather than the
                // status's error.
                if (reporter.isBusy) {
                    throw wrapError(strings[29])
                }

                // Only a Failure status carries its own error text; any other non-Success status
                // uses a fixed message.
                val extra = if (status is Failure) status.error else strings[14]
                throw wrapError(extra)
            }
        }
    }

    companion object {
        /**
         * Decoded once when the class loads; every message above indexes this table, which has 54
         * slots.
         */
        private val strings: Array<String> = decodeStrings()

        // The string table is stored as two packed blocks; every entry after the first
        // of a block is prefixed by its length.
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(54)
            val count = unpack("", '/'.code, 99, decoded, 0)
            unpack("", '\u000c'.code, 47, decoded, count)
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        /**
         * Fills target from start and returns the next free index, which the second block uses as
         * its start. Each later chunk's length is the code of the character just before it.
         */
        private fun unpack(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var chunkLength = firstLength
            var position = 0
            while (true) {
                target[index++] = decode(key, toChars(data.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= data.length) {
                    return index
                }
                chunkLength = data[position].code
                position++
            }
        }

        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Only single-character chunks get this extra XOR with 0x2e before the shared
                // decode step.
                chars[0] = (chars[0].code xor 0x2e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven characters, so characters 0 and 7 get the same
                // mask.
                val mask = when (index % 7) {
                    0 -> 1
                    1 -> 119
                    2 -> 50
                    3 -> 55
                    4 -> 118
                    5 -> 72
                    else -> 46
                }
                // Each character is XORed with key XOR mask, so the same key and mask applied
                // again restore the input.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
