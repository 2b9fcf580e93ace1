/*
 * Installs a product release into installDir, applying a downloaded patch bundle when one is given
 * and falling back to a full download when patching does not succeed. apply() runs update() and,
 * unless the result is FAILED, writes the product's node to stateFile so a later run can compare
 * the installed release with the requested one. update() reads that file, returns early when
 * nothing needs installing, empties the directory, tries applyPatches, empties it again on any
 * non-success, then calls installFresh. Both install paths download into a temporary directory
 * removed in a finally block, verify each file through ChecksumVerifier, and report progress to
 * the shared DownloadController.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.a.W9

class PatchApplier(
    private val product: ReleaseInfo2,
    private val patches: PatchBundle?,
    private val installDir: File,
    private val stateFile: File,
    private val progress: DownloadController,
    private val context: SettingsManager,
    private val steps: List<AbstractItemHandler>
) {

    /**
     * The state file is also rewritten after ALREADY_HERE. If saving it throws, the update's
     * product and mode are kept but the message and a false flag are returned, so files may be
     * installed while the state stays unrecorded.
     */
    fun apply(): UpdateRequest {
        val updateResult = update()
        if (updateResult.product == Product.FAILED) return updateResult
        try {
            TreeFileStore.instance.savePretty(stateFile, product.copyNode())
        } catch (e: Throwable) {
            val message = "${strings[10]}${stateFile}${strings[37]}${e.message}"
            return UpdateRequest(updateResult.product, message, updateResult.patchMode, false)
        }
        W9.i.b("${strings[27]}${product.name} ${product.label}${strings[1]}$installDir.")
        return updateResult
    }

    /**
     * A state file that cannot be loaded is logged and treated as absent. ALREADY_HERE is returned
     * without touching disk only when the stored release is the same product and either shares an
     * entry with it or the bundle is null or empty; every other case reinstalls.
     */
    fun update(): UpdateRequest {
        if (stateFile.exists()) {
            val installed = try {
                TreeFileStore.instance.load(stateFile)
            } catch (e: Throwable) {
                W9.i.c(e, strings[51] + stateFile)
                null
            }
            if (installed != null) {
                val node = ReleaseInfo2(installed)
                if (node.isSameProduct(product)) {
                    if (ChecksumVerifier.instance.sharesEntry(node, product)) {
                        W9.i.b(strings[30])
                        return UpdateRequest(Product.ALREADY_HERE)
                    }
                    if (patches == null || patches.patches.isEmpty()) {
                        W9.i.c(strings[15])
                        return UpdateRequest(Product.ALREADY_HERE)
                    }
                    W9.i.d("${strings[9]}$installDir")
                }
            }
        }

        // The directory is emptied before patching, so PackageInstaller2 starts from an empty
        // installDir plus bundle.source.
        try {
            resetDirectory()
        } catch (e: Throwable) {
            W9.i.c("${strings[24]}${e.message}")
            return UpdateRequest(Product.FAILED, "${strings[13]}${e.message}")
        }

        var mode = PatchMode.NO_PATCHES
        if (patches != null) {
            // A thrown exception, such as the cancellation check inside applyPatches, ends the
            // whole update as FAILED. A returned FAILED or FAILED_DOWNLOAD instead falls through
            // to a full install.
            mode = try {
                applyPatches(patches)
            } catch (e: Throwable) {
                W9.i.d("${strings[52]}${e.message} $patches")
                val msg = e.message ?: strings[17]
                return UpdateRequest(Product.FAILED, msg, PatchMode.FAILED_DOWNLOAD)
            }
            if (mode == PatchMode.SUCCEEDED) {
                return UpdateRequest(Product.SUCCEEDED, "", mode)
            }
            W9.i.d(strings[18] + (if (mode == PatchMode.FAILED_DOWNLOAD) strings[49] else strings[7]) + strings[43])
            // Removes whatever a partial patch run left behind before installFresh writes into the
            // directory.
            try {
                resetDirectory()
            } catch (e: Throwable) {
                W9.i.c("${strings[13]}${e.message}")
                return UpdateRequest(Product.FAILED, "${strings[13]}${e.message}")
            }
        }

        // The mode reports the patch outcome: NO_PATCHES without a bundle, or the failed patch
        // mode when the full install was the fallback.
        return try {
            installFresh()
            UpdateRequest(Product.SUCCEEDED, "", mode)
        } catch (e: Throwable) {
            val msg = e.message ?: strings[53]
            UpdateRequest(Product.FAILED, msg, mode)
        }
    }

    /**
     * Errors are passed to ErrorThrower.throwWrapped with their cause; update() turns any
     * exception into a FAILED result. Progress first counts product.size bytes, then switches to
     * an indeterminate single step for unpacking.
     */
    fun installFresh() {
        val tempDir = Files.createTempDirectory(strings[0]).toFile()
        try {
            val payloadFile = File(tempDir, strings[11])
            progress.update(Priority.NORMAL, product.size, formatTitle(strings[38]))
            val fetcher = HttpFetcher(context)
            try {
                downloadFile(fetcher, productDescriptor(product), payloadFile, progress)
            } catch (e: Throwable) {
                W9.i.c(e, "${strings[35]}${e.message}")
                ErrorThrower.throwWrapped("${strings[41]}${e.message}", e)
            }

            progress.update(Priority.INDETERMINATE, 1L, formatTitle(strings[22]), false)
            try {
                UpdateInstaller(product, payloadFile, installDir).run()
            } catch (e: Throwable) {
                W9.i.c(e, "${strings[46]}${e.message}")
                ErrorThrower.throwWrapped("${strings[4]}${e.message}", e)
            }
        } finally {
            // Runs whether the download or install succeeded or threw, so the payload never
            // outlives the call; the success log below runs only after both steps complete.
            tempDir.deleteRecursively()
        }
        W9.i.b("${strings[2]}${product.name} ${product.label}${strings[23]}${installDir}.")
    }

    /**
     * Total progress is the sum of patch sizes, e.g. patches of 10, 20 and 5 bytes give 35. Patch
     * files get suffixes 1, 2, 3… from files.size + 1, so each keeps its bundle position.
     * Cancellation is checked before every download.
     */
    private fun applyPatches(bundle: PatchBundle): PatchMode {
        val workDir = Files.createTempDirectory(strings[21]).toFile()
        try {
            val fetcher = HttpFetcher(context)
            val totalBytes = bundle.patches.fold(0L) { acc, patch -> acc + patch.size }
            progress.update(Priority.NORMAL, totalBytes, formatTitle(strings[48]))

            val files = mutableListOf<Pair<DownloadArtifact, File>>()
            for (patch in bundle.patches) {
                val patchFile = File(workDir, "${strings[19]}${files.size + 1}")
                if (progress.isCancelled) ErrorThrower.throwWrapped(strings[36])
                W9.i.a("${strings[42]}$patch")
                try {
                    downloadFile(fetcher, patchDescriptor(patch), patchFile, progress)
                } catch (e: Throwable) {
                    W9.i.c(e, "${strings[16]}$patch${strings[39]}${e.message}")
                    // One failed download abandons the patches already fetched; update() then
                    // installs from scratch.
                    return PatchMode.FAILED_DOWNLOAD
                }
                files.add(patch to patchFile)
            }

            W9.i.b(strings[33])
            progress.update(Priority.INDETERMINATE, 1L, formatTitle(strings[6]), false)
            try {
                // The list keeps bundle order, pairing each artifact with its downloaded file.
                PackageInstaller2(bundle.source, files, installDir, steps).run()
                return PatchMode.SUCCEEDED
            } catch (e: Throwable) {
                W9.i.d(e, "${strings[28]}${e.message}")
                return PatchMode.FAILED
            }
        } finally {
            workDir.deleteRecursively()
        }
    }

    /**
     * For example, fullName "Foo" and version "1.2" give "Foo 1.2 " followed by the suffix.
     */
    private fun formatTitle(suffix: String): String = "${product.fullName} ${product.version} $suffix"

    /**
     * The whole installDir is deleted and recreated. The existence check after mkdirs catches a
     * directory that could not be created, and that case is raised as an error.
     */
    private fun resetDirectory() {
        try {
            FileUtils.deleteFile(installDir)
        } catch (e: Throwable) {
            W9.i.b(e, "${strings[44]}${installDir} ${e.message}")
            ErrorThrower.throwWrapped("${strings[8]}$installDir", e)
        }
        installDir.mkdirs()
        if (!installDir.exists()) {
            W9.i.b("${strings[40]}$installDir")
            ErrorThrower.throwWrapped("${strings[29]}$installDir")
        }
    }

    /**
     * downloadFile reads the descriptor's name as the download origin, its timestamp, and its
     * owner for verification.
     */
    private fun productDescriptor(product: ReleaseInfo2): ReleaseInfo =
        ReleaseInfo(product.hash, product.size, Checksums.fromDirectory(product))

    private fun patchDescriptor(patch: DownloadArtifact): ReleaseInfo =
        ReleaseInfo(patch.signature, patch.size, Checksums.fromArchive(patch))

    /**
     * Succeeds only when the fetcher returns DownloadMetadata. Otherwise cancellation gets its own
     * message, a DownloadError passes on its error text, and any other result gets a generic
     * message. The target is then checked against descriptor.owner.
     */
    private fun downloadFile(fetcher: HttpFetcher, descriptor: ReleaseInfo, target: File, controller: DownloadController) {
        val origin = descriptor.name
        W9.i.a("${strings[5]}$origin")
        W9.i.b("${strings[45]}$descriptor")
        val result = fetcher.downloadFile(origin, target, descriptor.timestamp, controller)
        if (result !is DownloadMetadata) {
            if (controller.isCancelled) ErrorThrower.throwWrapped(strings[14])
            ErrorThrower.throwWrapped(if (result is DownloadError) result.error else strings[3])
        }
        try {
            ChecksumVerifier.instance.verifySource(descriptor.owner, target)
        } catch (e: Throwable) {
            ErrorThrower.throwWrapped("${strings[26]}${e.message}", e)
        }
    }

    companion object {
        /**
         * Decoded once when the companion is initialized; every index used above must be below 54.
         */
        private val strings: Array<String> = decodeStrings()

        // The string table is stored in two encoded blocks; each entry is preceded by its length.
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(54)
            var count = decodeBlock("", 11, 122, decoded, 0)
            // The second block starts at the slot count returned by the first.
            count = decodeBlock("", 25, 16, decoded, count)
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        /**
         * The first entry's length is given by firstLength. Each later entry's length is the code
         * of the character at pos, which is skipped before the entry is read. The loop ends when
         * pos reaches the end of data, and the next free slot is returned.
         */
        private fun decodeBlock(data: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = 0
            var more = true
            while (more) {
                into[count++] = xorDecode(key, toggleSingle(data.substring(pos, pos + length)))
                pos += length
                more = pos < data.length
                if (more) {
                    length = data[pos].toInt()
                    pos++
                }
            }
            return count
        }

        /**
         * Only single-character entries have their first character's 0x20 bit flipped; longer
         * entries are returned unchanged.
         */
        private fun toggleSingle(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x20).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key XOR a mask picked by index % 7. For example, index 8
         * gives 8 % 7 = 1 and mask 105. The result is interned.
         */
        private fun xorDecode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 4
                    1 -> 105
                    2 -> 15
                    3 -> 28
                    4 -> 73
                    5 -> 111
                    else -> 32
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
