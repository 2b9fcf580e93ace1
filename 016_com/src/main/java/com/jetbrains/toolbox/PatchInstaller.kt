/*
 * Installs a product build into installDir, either by applying a patch bundle or by downloading
 * and unpacking the full archive. install runs prepareInstall and then records the build as JSON
 * in stateFile, and the next run compares against that record to skip reinstalling. prepareInstall
 * tries applyPatches first, and if that does not succeed it clears the directory and falls back to
 * installFull. Both paths fetch files through download, which retries, checks checksums and
 * reports through the shared TaskHandle. Each path works in its own temporary directory, which is
 * deleted in a finally block.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W8
import java.io.File
import java.nio.file.Files

/**
 * Every path through this class clears installDir with recreateInstallDir before writing to it, so
 * whatever the directory held before is lost.
 */
@Suppress("INACCESSIBLE_TYPE")
class PatchInstaller(
    private val build: ProductDescriptor,
    private val patch: PatchBundle?,
    private val installDir: File,
    private val stateFile: File,
    private val progress: TaskHandle,
    private val connection: AppContext,
    private val steps: List<BaseInstaller>
) {
    companion object {
        private val strings: Array<String>

        /**
         * Fills a 54-slot table that the log and error messages index. Each chunk's length is read
         * from the character just before it, and the second block is decoded with a different key.
         */
        init {
            val table = arrayOfNulls<String>(54)
            var count = 0
            var encoded = ""
            var length = "".length
            var chunkLength = '!'.code
            var offset = -1
            outer@ while (true) {
                var key = 90
                offset++
                var chunk = encoded.substring(offset, offset + chunkLength)
                var lastPart = false
                while (true) {
                    val value = decodeString(key, correct(chunk.toCharArray()))
                    if (lastPart) {
                        table[count++] = value
                        offset += chunkLength
                        if (offset >= length) break@outer
                        chunkLength = encoded[offset].code
                    } else {
                        table[count++] = value
                        offset += chunkLength
                        if (offset < length) {
                            chunkLength = encoded[offset].code
                            continue@outer
                        }
                        // switch to the second encoded block
                        encoded = ""
                        length = "".length
                        chunkLength = '\u0016'.code
                        offset = -1
                    }
                    key = 67
                    offset++
                    chunk = encoded.substring(offset, offset + chunkLength)
                    lastPart = true
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        /**
         * Each char is XORed with arg combined with a value picked by its index mod 7. For
         * example, index 8 gives 8 % 7 = 1, so with arg 90 the mask is 90 xor 20 = 78.
         */
        private fun decodeString(arg: Int, chars: CharArray): String {
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (arg xor when (i % 7) {
                    0 -> 32
                    1 -> 20
                    2 -> 76
                    3 -> 10
                    4 -> 84
                    5 -> 29
                    else -> 57
                })).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Single-character entries are additionally XOR-ed with 0x39.
         */
        private fun correct(chars: CharArray): CharArray {
            return if (chars.size >= 2) chars else chars.apply {
                set(0, (this[0].code xor 0x39).toChar())
            }
        }
    }
    
    /**
     * The state file is written only when prepareInstall did not fail, including when the build
     * was already present. If the write fails, the status and patch mode are kept but the last
     * flag is false.
     */
    fun install(): InstallOptions {
        val installing = prepareInstall()
        if (installing.target == InstallStatus.FAILED) return installing
        try {
            NotificationService.instance.writePrettyJson(stateFile, build.toJson())
        } catch (e: Throwable) {
            return InstallOptions(
                installing.target,
                strings[37] + stateFile + strings[49] + e.message, 
                installing.patchMode, 
                false
            )
        }
        
        W8.i.b("${strings[24]}${build.id} ${build.displayName}${strings[28]}$installDir.")
        return installing
    }

    /**
     * A missing or unreadable state file counts as a fresh install. A matching build returns
     * ALREADY_HERE unless Verifier.sharesEntry is false and the patch has entries, in which case
     * the install goes ahead.
     */
    fun prepareInstall(): InstallOptions {
        if (stateFile.exists()) {
            val prevJson = try { NotificationService.instance.readJson(stateFile) } catch (e: Throwable) {
                W8.i.c(e, strings[43] + stateFile)
                null
            }
            if (prevJson != null) {
                val prevBuild = ProductDescriptor(prevJson)
                if (prevBuild.isSameAs(build)) {
                    if (Verifier.sharesEntry(prevBuild, build)) {
                        W8.i.b(strings[46])
                        return InstallOptions(InstallStatus.ALREADY_HERE)
                    } else if (patch != null && patch.entries.isNotEmpty()) {
                        W8.i.d("${strings[10]}$installDir")
                    } else {
                        W8.i.c(strings[20])
                        return InstallOptions(InstallStatus.ALREADY_HERE)
                    }
                }
            }
        }
        // The directory is cleared before any patch is applied, so patches always start from an
        // empty installDir.
        try { recreateInstallDir() } catch (e: Throwable) {
            W8.i.c(strings[19] + e.message)
            return InstallOptions(InstallStatus.FAILED, strings[25] + e.message)
        }
        var patchStatus = PatchResult.NO_PATCHES
        if (patch != null) {
            // An exception thrown here is reported as FAILED_DOWNLOAD, while failures that
            // applyPatches returns as a value fall through to the full install.
            patchStatus = try { applyPatches(patch) } catch (e: Throwable) {
                W8.i.d("${strings[16]}${e.message} $patch")
                return InstallOptions(
                    InstallStatus.FAILED, 
                    e.message ?: strings[12], 
                    PatchResult.FAILED_DOWNLOAD
                )
            }
            if (patchStatus == PatchResult.SUCCEEDED) return InstallOptions(InstallStatus.SUCCEEDED, "", patchStatus)
            W8.i.d("${strings[53]}${if (patchStatus == PatchResult.FAILED_DOWNLOAD) strings[14] else strings[3]}${strings[23]}")
            // A patch may have failed partway, so the directory is emptied again before the full
            // archive is unpacked. The patch status is still reported with the result.
            try { recreateInstallDir() } catch (e: Throwable) {
                W8.i.c(strings[25] + e.message)
                return InstallOptions(InstallStatus.FAILED, strings[25] + e.message)
            }
        }

        return try { installFull()
            InstallOptions(InstallStatus.SUCCEEDED, "", patchStatus)
        } catch (e: Throwable) {
            InstallOptions(InstallStatus.FAILED, e.message ?: strings[8], patchStatus)
        }
    }

    /**
     * Errors are logged and rethrown wrapped, and prepareInstall turns them into a FAILED result.
     * The temporary archive is removed even when a step throws.
     */
    fun installFull() {
        val tmp = Files.createTempDirectory(strings[11]).toFile()
        try {
            val zip = File(tmp, strings[5])
            progress.update(ProgressMode.NORMAL, build.size, progressLabel(strings[17]))

            try { download(HttpDownloader(connection), build.toDownloadSpec(), zip, progress) } catch (e: Throwable) {
                W8.i.c(e, strings[9] + e.message)
                ErrorUtils.throwWrapped(strings[33] + e.message, e)
            }

            progress.update(ProgressMode.INDETERMINATE, 1, progressLabel(strings[38]), false)
            try { Installer(build, zip, installDir).run() } catch (e: Throwable) {
                W8.i.c(e, strings[22] + e.message)
                ErrorUtils.throwWrapped(strings[41] + e.message, e)
            }
        } finally { tmp.deleteRecursively() }
        W8.i.b("${strings[35]}${build.id} ${build.displayName}${strings[1]}$installDir.")
    }

    private fun applyPatches(patch: PatchBundle): PatchResult {
        val http = HttpDownloader(connection)
        val tmp = Files.createTempDirectory(strings[51]).toFile()
        return try {
            progress.update(ProgressMode.NORMAL, patch.entries.sumOf { it.lastCheck }, progressLabel(strings[18]))
            val patchFiles = mutableListOf<Pair<AppSettingsKeys, File>>()
            patch.entries.forEach { 
                val patchFile = File(tmp, "${strings[36]}${patchFiles.size + 1}").apply { 
                    // When progress.isRunning is true, this throws before the next download. The
                    // exception leaves applyPatches, and prepareInstall reports it as
                    // FAILED_DOWNLOAD.
                    if (progress.isRunning) ErrorUtils.throwWrapped(strings[2])

                    W8.i.a(strings[26] + it)
                    try { download(http, it.toDownloadSpec(), this, progress) } catch (e: Throwable) {
                        W8.i.c(e, strings[34] + it + strings[15] + e.message)
                        // This returns from applyPatches itself, not just from the lambda. The
                        // finally block still deletes the patch files that were already fetched.
                        return PatchResult.FAILED_DOWNLOAD
                    }
                }
                patchFiles.add(it to patchFile)
            }
            W8.i.b(strings[13])

            progress.update(ProgressMode.INDETERMINATE, 1, progressLabel(strings[27]), false)
            try { PackageInstaller(patch.header, patchFiles, installDir, steps).install() } catch (e: Throwable) {
                W8.i.d(e, strings[40] + e.message)
                return PatchResult.FAILED
            }
            return PatchResult.SUCCEEDED
        } finally { tmp.deleteRecursively() }
    }

    private fun progressLabel(phase: String) = "${build.name} ${build.label} $phase"

    /**
     * The result of mkdirs is ignored, and the exists() check afterwards is what detects a
     * directory that could not be created.
     */
    private fun recreateInstallDir() {
        installDir.apply {
            try { FileOperations.deleteDirectory(this) } catch (e: Throwable) {
                W8.i.b(e, "${strings[0]}$installDir ${e.message}")
                ErrorUtils.throwWrapped(strings[4] + installDir, e)
            }
            mkdirs()
            if (!exists()) {
                W8.i.b(strings[44] + installDir)
                ErrorUtils.throwWrapped(strings[7] + installDir)
            }
        }
    }

    private fun ProductDescriptor.toDownloadSpec() = TaggedValue(version, size, Checksums.fromArchive(this))

    private fun AppSettingsKeys.toDownloadSpec() = TaggedValue(version, lastCheck, Checksums.fromResource(this))

    /**
     * Only a DownloadSuccess is checked against the expected checksums. Any other result throws,
     * using the DownloadError message when there is one and a fixed message otherwise.
     */
    private fun download(http: HttpDownloader, value: TaggedValue, target: File, task: TaskHandle) {
        val url = value.label
        W8.i.a(strings[21] + url)
        W8.i.b(strings[31] + value)
        when (val fileDl = http.downloadWithRetry(url, target, value.update, task)) {
            is DownloadSuccess -> try { Verifier.verify(value.payload, target) } catch (e: Throwable) {
                ErrorUtils.throwWrapped("${strings[50]}${e.message}", e)
            }
            else -> {
                if (task.isRunning) {
                    ErrorUtils.throwWrapped(strings[45])
                } else {
                    ErrorUtils.throwWrapped(if (fileDl is DownloadError) fileDl.message else strings[52])
                }
            }
        }
    }
}
