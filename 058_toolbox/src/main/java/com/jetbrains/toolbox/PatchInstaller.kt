/*
 * Installs a product build into targetDir and records it in outputFile, preferring downloaded
 * patches and falling back to downloading and unpacking the full archive. apply runs prepare and
 * then writes the installation node to outputFile unless prepare reported FAILED. prepare skips
 * the work when outputFile already describes a matching install; otherwise it wipes and recreates
 * targetDir, tries the patches, and after a patch failure wipes targetDir again before the full
 * install. Every download lands in a temporary directory that is deleted afterwards and is checked
 * against its expected checksum. Log and error texts come from a string table built once in the
 * companion.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.a.W7

class PatchInstaller(
    private val installation: ProductEntry,
    private val patchSet: Resolution?,
    private val targetDir: File,
    private val outputFile: File,
    private val progressListener: DownloadTask,
    private val settings: StateManager,
    private val listeners: List<BaseInstallHandler>
) {

    fun apply(): InstallResult {
        val prep = prepare()
        // Only FAILED stops here, so ALREADY_HERE and SUCCEEDED both rewrite outputFile with the
        // current installation node.
        if (prep.status == InstallStatus.FAILED) return prep

        try {
            ConfigFileStore.writeTree(outputFile, installation.getNode())
        } catch (e: Throwable) {
            // The install itself is kept: the status and patch result from prepare are returned,
            // and only the trailing flag and the message mark the failed write.
            return InstallResult(prep.status, "${Companion.strings[23]}$outputFile${Companion.strings[46]}${e.message}", prep.patchResult, false)
        }
        W7.i.b("${Companion.strings[21]}${installation.name} ${installation.title}${Companion.strings[11]}$targetDir.")
        return prep
    }

    /**
     * Checks whether the product is already installed; otherwise tries to apply the patches and falls back to a full install.
     */
    fun prepare(): InstallResult {
        // An outputFile that is missing, unreadable or describes a non-matching product leads to a
        // fresh install; read errors are logged, not returned.
        if (outputFile.exists()) {
            val innerTree = try {
                ConfigFileStore.readTree(outputFile)
            } catch (e: Throwable) {
                W7.i.c(e, Companion.strings[53] + outputFile)
                null
            }
            if (innerTree != null) {
                val node = ProductEntry(innerTree)
                if (node.matches(installation)) {
                    if (ArchiveVerifier.sharesEntry(node, installation)) {
                        W7.i.b(Companion.strings[41])
                        return InstallResult(InstallStatus.ALREADY_HERE)
                    }

                    // A matching record that does not share an entry with the installation still
                    // counts as installed when there are no patch artifacts to apply.
                    if (patchSet == null || patchSet.artifacts.isEmpty()) {
                        W7.i.c(Companion.strings[47])
                        return InstallResult(InstallStatus.ALREADY_HERE)
                    }
                    W7.i.d(Companion.strings[43] + targetDir)
                }
            }
        }

        try {
            // targetDir is deleted and recreated before patching, so patches always run against an
            // empty directory.
            ensureTargetDir()
        } catch (e: Throwable) {
            W7.i.c("${Companion.strings[17]}${e.message}")
            return InstallResult(InstallStatus.FAILED, "${Companion.strings[9]}${e.message}")
        }

        val attemptedPatch = patchSet?.let {
            val userResponse = try {
                applyPatches(it)
            } catch (e: Throwable) {
                W7.i.d("${Companion.strings[50]}${e.message} $it")
                return InstallResult(InstallStatus.FAILED, e.message ?: Companion.strings[20], PatchResult.FAILED_DOWNLOAD)
            }

            // Only a successful patch skips the full install; FAILED and FAILED_DOWNLOAD fall
            // through to it.
            if (userResponse == PatchResult.SUCCEEDED) {
                return InstallResult(InstallStatus.SUCCEEDED, "", userResponse)
            }
            W7.i.d("${Companion.strings[48]}${if (userResponse == PatchResult.FAILED_DOWNLOAD) Companion.strings[44] else Companion.strings[32]}${Companion.strings[22]}")
            try {
                // The directory is wiped a second time so that partial patch output does not mix
                // with the full install.
                ensureTargetDir()
            } catch (e: Throwable) {
                W7.i.c("${Companion.strings[9]}${e.message}")
                return InstallResult(InstallStatus.FAILED, "${Companion.strings[9]}${e.message}")
            }
            userResponse
        } ?: PatchResult.NO_PATCHES

        return try {
            install()
            InstallResult(InstallStatus.SUCCEEDED, "", attemptedPatch)
        } catch (e: Throwable) {
            InstallResult(InstallStatus.FAILED, e.message ?: Companion.strings[25], attemptedPatch)
        }
    }

    fun install() {
        // The full archive lives in its own temporary directory, which the finally block removes
        // whether the download or the unpack succeeds or not.
        val tempDir = Files.createTempDirectory(Companion.strings[31]).toFile()
        try {
            val artifact = File(tempDir, Companion.strings[2])

            // Progress is sized by installation.size during the download, then switched to
            // indeterminate while ToolboxInstaller2 unpacks into targetDir.
            progressListener.update(FileVisibility.NORMAL, installation.size, formatProgressTitle(Companion.strings[49]))

            val httpDownloader = HttpDownloader(settings)
            try {
                downloadArtifact(httpDownloader, toArtifact(installation), artifact, progressListener)
            } catch (e: Throwable) {
                W7.i.c(e, Companion.strings[30] + e.message)
                ThrowHelper.fail("${Companion.strings[3]}${e.message}", e)
            }
            progressListener.update(FileVisibility.INDETERMINATE, 1L, formatProgressTitle(Companion.strings[0]), false)
            try {
                ToolboxInstaller2(installation, artifact, targetDir).install()
            } catch (e: Throwable) {
                W7.i.c(e, Companion.strings[52] + e.message)
                ThrowHelper.fail("${Companion.strings[28]}${e.message}", e)
            }
        } finally {
            tempDir.deleteRecursively()
        }
        W7.i.b("${Companion.strings[38]}${installation.name} ${installation.title}${Companion.strings[8]}$targetDir.")
    }

    private fun applyPatches(install: Resolution): PatchResult {
        val httpDownloader = HttpDownloader(settings)
        // When cachedInts is null, both loops below stop after their first pass, so only the first
        // artifact's size is counted and only that one artifact is downloaded and installed.
        val isArm = ProductDescriptor.Companion.cachedInts
        val patchRoot = Files.createTempDirectory(Companion.strings[42]).toFile()
        try {
            var size = 0L
            for (artifact in install.artifacts) {
                size += artifact.size
                if (isArm == null) break
            }

            progressListener.update(FileVisibility.NORMAL, size, formatProgressTitle(Companion.strings[14]))
            val artifacts = ArrayList<Pair<ProductConfig, File>>()
            for (use in install.artifacts) {
                // Staging files are numbered from 1 in download order; the second patch, for
                // example, gets suffix 2.
                val staging = File(patchRoot, "${Companion.strings[15]}${1 + artifacts.size}")
                // progressListener.isRunning is checked before each download and passed to
                // ThrowHelper.fail when true; anything thrown here leaves applyPatches and becomes
                // FAILED with FAILED_DOWNLOAD in prepare.
                if (progressListener.isRunning) ThrowHelper.fail(Companion.strings[7])
                W7.i.a("${Companion.strings[1]}$use")
                try {
                    downloadArtifact(httpDownloader, toArtifact(use), staging, progressListener)
                } catch (e: Throwable) {
                    W7.i.c(e, "${Companion.strings[24]}$use${Companion.strings[40]}${e.message}")
                    // A failed download ends patching before anything is written to targetDir,
                    // unlike a failure in ArchiveInstaller, which returns FAILED after it has
                    // started writing.
                    return PatchResult.FAILED_DOWNLOAD
                }
                // Each config stays paired with its downloaded file, in artifact order, for
                // ArchiveInstaller.
                artifacts.add(use to staging)
                if (isArm == null) break
            }
            W7.i.b(Companion.strings[35])
            progressListener.update(FileVisibility.INDETERMINATE, 1L, formatProgressTitle(Companion.strings[29]), false)
            try {
                ArchiveInstaller(install.installTargets, artifacts, targetDir, listeners).install()
            } catch (e: Throwable) {
                W7.i.d(e, "${Companion.strings[33]}${e.message}")
                return PatchResult.FAILED
            }
            return PatchResult.SUCCEEDED
        } finally {
            // This runs on every exit, including the early FAILED_DOWNLOAD and FAILED returns.
            patchRoot.deleteRecursively()
        }
    }

    /**
     * The result is the name label, the version and the step title joined by single spaces.
     */
    private fun formatProgressTitle(title: String) = "${installation.nameLabel} ${installation.version} $title"

    private fun ensureTargetDir() {
        val resolved = targetDir
        try {
            FileUtilsKt.deleteFile(resolved)
        } catch (e: Throwable) {
            W7.i.b(e, "${Companion.strings[37]}$resolved ${e.message}")
            ThrowHelper.fail("${Companion.strings[16]}$resolved", e)
        }
        // mkdirs also returns false when the directory already exists, so only a directory that is
        // still missing counts as a failure.
        if (!resolved.mkdirs()) {
            if (!resolved.exists()) {
                W7.i.b(Companion.strings[13] + resolved)
                ThrowHelper.fail(Companion.strings[12] + resolved)
            }
        }
    }

    /**
     * Full installs download from the entry's location, while patch configs below use their url;
     * both carry size and checksum data from ArchiveUtils.
     */
    private fun toArtifact(install: ProductEntry): TimedEntry = TimedEntry(
        install.location, install.size, ArchiveUtils.fromArchiveFile(install)
    )

    private fun toArtifact(install: ProductConfig): TimedEntry = TimedEntry(
        install.url, install.size, ArchiveUtils.fromArchiveInfo(install)
    )

    private fun downloadArtifact(httpDownloader: HttpDownloader, url: TimedEntry, destPath: File, progress: DownloadTask) {
        // Only the first and third components are named; the timestamp is read from url directly
        // for the downloader.
        val (urlKey, _, expectedChecksum) = url
        W7.i.a("${Companion.strings[51]}$urlKey")
        W7.i.b("${Companion.strings[26]}$url")
        val outcome = httpDownloader.download(urlKey, destPath, url.timestamp, progress)
        if (outcome !is SuccessResult) {
            // A non-success outcome while progress.isRunning is true gets its own message;
            // otherwise a DownloadError's message is used, or a generic text for any other
            // outcome.
            if (progress.isRunning) ThrowHelper.fail(Companion.strings[6])
            ThrowHelper.fail(if (outcome is DownloadError) outcome.message else Companion.strings[45])
        }

        try {
            // The checksum check runs only after a SuccessResult, and its failure is rewrapped
            // with a prefixed message and the original cause.
            ArchiveVerifier.verifyFile(expectedChecksum, destPath)
        } catch (e: Throwable) {
            ThrowHelper.fail("${Companion.strings[39]}${e.message}", e)
        }
    }

    companion object {
        /**
         * Built once when the class loads; every log and error text above indexes into this table,
         * so the order of its entries must stay fixed.
         */
        private val strings: Array<String> = buildStrings()

        /**
         * Decodes the string table: two encoded blocks, each a run of chunks where every chunk
         * after the first is preceded by a char holding its length.
         */
        private fun buildStrings(): Array<String> {
            val array = arrayOfNulls<String>(54)
            var idx = 0
            val blocks = listOf(Triple("", 11, 67), Triple("", 27, 62))
            for ((encrypted, firstLength, key) in blocks) {
                var length = firstLength
                var pos = 0
                while (true) {
                    // Each chunk is unmasked, then decoded with its block's key, and stored at the
                    // next index across both blocks in sequence.
                    array[idx++] = decode(key, unmask(encrypted.substring(pos, pos + length)))
                    pos += length
                    if (pos >= encrypted.length) break
                    length = encrypted[pos].code
                    pos++
                }
            }
            @Suppress("UNCHECKED_CAST")
            return array as Array<String>
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (j in chars.indices) {
                val shiftValue = when (j % 7) {
                    0 -> 75
                    1 -> 43
                    2 -> 80
                    3 -> 6
                    4 -> 10
                    5 -> 73
                    else -> 95
                }
                // The XOR value depends on the block key and the character's position modulo 7,
                // and applying the same XOR again restores the input.
                chars[j] = (chars[j].code xor (key xor shiftValue)).toChar()
            }
            // Interning makes equal decoded texts share one String instance.
            return String(chars).intern()
        }
    }
}
