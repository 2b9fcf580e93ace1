/*
 * Drives one build installation from a stored-state check through to a filled target directory.
 * install wraps prepare and, unless the result is FAILED, writes the state file. prepare resets
 * the directory and tries applyPatches first; on any non-success it resets again and runs
 * unpackAndInstall for the full archive. Both download paths go through fetchFile, which downloads
 * the file and then verifies it. Each path uses its own temporary staging directory, deleted in a
 * finally block, and all report to the shared progress task: a sized phase while downloading, then
 * an indeterminate phase while installing.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import java.util.ArrayList
import org.tinylog.a.W7

/**
 * Installs a build into the target directory: skips the work when the state file
 * already records the same build, otherwise tries the patch set first and falls back
 * to downloading the full package, then writes the state file on success.
 */
class PatchApplier(
    private val currentBuild: AppInfo,
    private val patches: PatchSet?,
    private val targetDir: File,
    private val stateFile: File,
    private val progress: TransferTask,
    private val settings: UpdateContext,
    private val extensions: List<AbstractPackageHandler>,
) {

    /**
     * The result of prepare is returned as is, except when writing the state file fails. In that
     * case the return inside the lambda leaves install itself with a new request that keeps the
     * channel and patch status but adds the error text and passes false.
     */
    fun install(): UpdateRequest {
        return prepare().also { result ->
            if (result.channel != ResultStatus.FAILED) {
                try {
                    // The persisted settings node is what the next prepare reads back and compares
                    // with isSameAs.
                    ConfigFileStore.writeFile(stateFile, currentBuild.getSettingsNode())
                } catch (ex: Throwable) {
                    return UpdateRequest(
                        result.channel,
                        strings[38] + stateFile + strings[8] + ex.message,
                        result.patches, false
                    )
                }
                W7.i.b(strings[50] + currentBuild.title + ' ' + currentBuild.displayName + strings[28] + targetDir + '.')
            }
        }
    }

    /**
     * An unreadable state file is treated like a missing one, so a corrupt file leads to a
     * reinstall rather than a failure. A matching build returns ALREADY_HERE if sharesEntry holds,
     * or if there are no patch entries. Otherwise the matching build falls through and is
     * installed again.
     */
    fun prepare(): UpdateRequest {
        if (stateFile.exists()) {
            val stateMap = try {
                ConfigFileStore.readFile(stateFile)
            } catch (ex: Throwable) {
                W7.i.c(ex, strings[21] + stateFile)
                null
            }
            if (stateMap != null) {
                val persisted = AppInfo(stateMap)
                if (persisted.isSameAs(currentBuild)) {
                    if (ArchiveVerifier.sharesEntry(persisted, currentBuild)) {
                        W7.i.b(strings[41])
                        return UpdateRequest(ResultStatus.ALREADY_HERE)
                    }
                    // For example, a matching build with patches set to null, or with an empty
                    // entries list, stops here. A matching build with two patch entries is
                    // reinstalled.
                    if (patches == null || patches.entries.isEmpty()) {
                        W7.i.c(strings[29])
                        return UpdateRequest(ResultStatus.ALREADY_HERE)
                    }
                    W7.i.d(strings[7] + targetDir)
                }
            }
        }

        try {
            resetTargetDir()
        } catch (ex: Throwable) {
            W7.i.c(strings[30] + ex.message)
            return UpdateRequest(ResultStatus.FAILED, strings[47] + ex.message)
        }

        // applyPatches reports download and install failures as its return value. A throwable
        // escaping it aborts the whole update with FAILED_DOWNLOAD instead of falling back. When
        // patches is null the outcome is NO_PATCHES.
        val patchOutcome = patches?.let {
            try {
                applyPatches(it)
            } catch (e: Throwable) {
                W7.i.d(strings[16] + e.message + ' ' + patches)
                return UpdateRequest(ResultStatus.FAILED, e.message ?: strings[27], ItemStatus.FAILED_DOWNLOAD)
            }
        } ?: ItemStatus.NO_PATCHES

        if (patchOutcome == ItemStatus.SUCCEEDED) {
            return UpdateRequest(ResultStatus.SUCCEEDED, "", patchOutcome)
        }

        // A failed patch attempt may leave partial content, so the directory is wiped again before
        // the full install. Without patches, the first reset already left it empty. Example: the
        // second of three patch downloads fails, the directory is reset, and the full archive is
        // installed, giving SUCCEEDED with item status FAILED_DOWNLOAD.
        if (patches != null) {
            W7.i.d(strings[31] + (if (patchOutcome == ItemStatus.FAILED_DOWNLOAD) strings[19] else strings[2]) + strings[39])

            try {
                resetTargetDir()
            } catch (ex: Throwable) {
                W7.i.c(strings[47] + ex.message)
                return UpdateRequest(ResultStatus.FAILED, strings[47] + ex.message)
            }
        }

        return try {
            unpackAndInstall()
            UpdateRequest(ResultStatus.SUCCEEDED, "", patchOutcome)
        } catch (e: Throwable) {
            UpdateRequest(ResultStatus.FAILED, e.message ?: strings[0], patchOutcome)
        }
    }

    private fun progressLabel(action: String): String =
        "${currentBuild.fullName} ${currentBuild.subtitle} $action"

    /**
     * Downloads the full archive into a fresh temporary directory and hands it to LocalInstaller
     * for the target directory. Download and install errors are passed to throwWrapped together
     * with the cause.
     */
    fun unpackAndInstall() {
        val stagingDir = Files.createTempDirectory(strings[40]).toFile()
        try {
            val archiveFile = File(stagingDir, strings[45])
            progress.updateState(ProgressKind.NORMAL, currentBuild.sizeBytes, progressLabel(strings[43]))

            val transfer = HttpDownloader(settings)
            try {
                fetchFile(transfer, toAppRequest(currentBuild), archiveFile, progress)
            } catch (ex: Throwable) {
                W7.i.c(ex, strings[22] + ex.message)
                ExceptionThrower.throwWrapped(strings[11] + ex.message, ex)
            }

            // Total 1 and the indeterminate kind switch the task from byte counting to a phase
            // with no measurable size while unpacking.
            progress.updateState(ProgressKind.INDETERMINATE, 1L, progressLabel(strings[25]), false)

            try {
                LocalInstaller(currentBuild, archiveFile, targetDir).execute()
            } catch (ex: Throwable) {
                W7.i.c(ex, strings[9] + ex.message)
                ExceptionThrower.throwWrapped(strings[13] + ex.message, ex)
            }
        } finally {
            // deleteRecursively reports failure through its Boolean result, which is ignored here,
            // so leftover temp files do not change the outcome.
            stagingDir.deleteRecursively()
        }
        W7.i.b(strings[20] + currentBuild.title + ' ' + currentBuild.displayName + strings[52] + targetDir + '.')
    }

    /**
     * Existence is checked instead of the mkdirs result, because mkdirs also returns false when
     * the directory is already there.
     */
    private fun resetTargetDir() {
        val dir = targetDir
        try {
            FileCopier.deleteFile(dir)
        } catch (e: Throwable) {
            W7.i.b(e, strings[14] + dir + ' ' + e.message)
            ExceptionThrower.throwWrapped(strings[23] + dir, e)
        }
        dir.mkdirs()
        if (!dir.exists()) {
            W7.i.b(strings[37] + dir)
            ExceptionThrower.throwWrapped(strings[44] + dir)
        }
    }

    /**
     * Progress is sized by the sum of the entry sizes: entries of 10 and 30 bytes give a total of
     * 40. The first entry that fails to download ends the attempt with FAILED_DOWNLOAD and skips
     * the rest. Once every file is present, ExtensionInstaller applies the downloaded list to the
     * target directory, and any throwable from it becomes FAILED.
     */
    private fun applyPatches(patchSet: PatchSet): ItemStatus {
        val transfer = HttpDownloader(settings)
        val stagingDir = Files.createTempDirectory(strings[34]).toFile()
        try {
            val totalBytes = patchSet.entries.sumOf { it.sizeBytes }
            progress.updateState(ProgressKind.NORMAL, totalBytes, progressLabel(strings[17]))

            val downloaded = ArrayList<Pair<AppInfoLite, File>>()
            for (entry in patchSet.entries) {
                // downloaded.size + 1 equals the entry's 1-based position, because every
                // successful download is appended before the next iteration, so the second entry
                // gets suffix 2.
                val target = File(stagingDir, strings[49] + (downloaded.size + 1))
                // Cancellation is checked before each entry, not during one, so an entry whose
                // download has already started finishes or fails inside fetchFile.
                if (progress.isCancelled) {
                    ExceptionThrower.throwWrapped(strings[33])
                }
                W7.i.a(strings[10] + entry)
                try {
                    fetchFile(transfer, toPatchRequest(entry), target, progress)
                } catch (t: Throwable) {
                    W7.i.c(t, strings[32] + entry + strings[53] + t.message)
                    return ItemStatus.FAILED_DOWNLOAD
                }
                // Each pair keeps the entry with its file, in download order, for
                // ExtensionInstaller.
                downloaded += (entry to target)
            }

            W7.i.b(strings[3])
            progress.updateState(ProgressKind.INDETERMINATE, 1L, progressLabel(strings[24]), false)
            return try {
                ExtensionInstaller(patchSet.source, downloaded, targetDir, extensions).install()
                ItemStatus.SUCCEEDED
            } catch (t: Throwable) {
                W7.i.d(t, strings[5] + t.message)
                ItemStatus.FAILED
            }
        } finally {
            stagingDir.deleteRecursively()
        }
    }

    /**
     * Full-archive checksums come from PackageChecksums.fromLocalArchive, while patch entries use
     * fromStream below.
     */
    private fun toAppRequest(app: AppInfo): ReleaseInfo =
        ReleaseInfo(app.location, app.sizeBytes, PackageChecksums.fromLocalArchive(app))

    private fun toPatchRequest(entry: AppInfoLite): ReleaseInfo =
        ReleaseInfo(entry.path, entry.sizeBytes, PackageChecksums.fromStream(entry))

    /**
     * Any result other than DownloadSuccess becomes an error. Cancellation is checked first so it
     * gets its own message, and a DownloadFailure passes its own message through. A successful
     * download is then verified against request.source before callers use the file.
     */
    private fun fetchFile(downloader: HttpDownloader, request: ReleaseInfo, file: File, task: TransferTask) {
        val name = request.name
        W7.i.a(strings[6] + name)
        W7.i.b(strings[35] + request)
        when (val result = downloader.download(name, file, request.timestamp, task)) {
            is DownloadSuccess -> {}
            else -> {
                if (task.isCancelled) ExceptionThrower.throwWrapped(strings[51])
                ExceptionThrower.throwWrapped(if (result is DownloadFailure) result.message else strings[12])
            }
        }
        try {
            ArchiveVerifier.verifyPackage(request.source, file)
        } catch (ex: Throwable) {
            ExceptionThrower.throwWrapped(strings[42] + ex.message, ex)
        }
    }

    companion object {
        /**
         * Decoded once when the companion object is initialised. Every message in the class is
         * picked from this table by a fixed index.
         */
        private val strings: Array<String> = decodeStrings()

        /**
         * Reads chunks in sequence, each preceded by a length character, with the first chunk's
         * length given up front. Each decoded chunk fills the next of the 54 slots. After the
         * first block is used up, the same walk repeats once over a second block with a different
         * key and starting length.
         */
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(54)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = '\u0015'
            var position = -1
            var key = 56
            var lastPart = false
            while (true) {
                position++
                table[count++] = decode(key, mask(data.substring(position, position + chunkLength.code)))
                position += chunkLength.code
                if (position < length) {
                    chunkLength = data[position]
                    continue
                }
                if (lastPart) break
                // second encoded block, decoded with another key
                data = ""
                length = data.length
                chunkLength = '\u000f'
                position = -1
                key = 106
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * Only a one-character chunk is changed here, by XOR with 0x43; longer chunks pass through
         * untouched.
         */
        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x43).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key xor salt, where the salt repeats every 7 positions.
         * Index 9, for instance, uses the same salt as index 2. Interning lets equal decoded
         * strings share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 123
                    1 -> 123
                    2 -> 56
                    3 -> 114
                    4 -> 66
                    5 -> 72
                    else -> 67
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
