/*
 * Installs, updates, repairs and removes a product for a macOS setup, working from one app bundle
 * found in the product's install path and a staging directory that is cleaned when the object is
 * built. Install, update and repair all end in installArchive. It runs an external program into a
 * fresh temp directory, runs a second one on that output, copies a launcher, writes a
 * ToolboxSettings, and finally runs a third program with the extracted directory and the archive
 * path from writeContents. Remove deletes the path that loadContents returns, and every text comes
 * from the companion's table s.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class UpdateInstaller(
    private val stagingDir: File,
    artifactStore: ArtifactStore
) : FileBackedInstallHandler(artifactStore) {

    /**
     * On construction, deletes each regular file in stagingDir that StagingFileFilter accepts and
     * keeps subdirectories. A missing directory lists as null, so the loop has nothing to do, and
     * any Throwable is caught so the cleanup cannot stop construction.
     */
    init {
        W7.i.a("${s[55]}$stagingDir")
        try {
            val stagedFiles = stagingDir.listFiles(StagingFileFilter) ?: emptyArray()
            for (file in stagedFiles) {
                if (file.isFile) {
                    deleteFile(file)
                }
            }
        } catch (e: Throwable) {
            W7.i.c(e)
        }
    }

    override fun getName(): String = s[12]

    override fun onInstall(product: ProductDescriptor) {
        installArchive(product)
    }

    /**
     * The target descriptor is ignored, so an update reinstalls from product exactly like a fresh
     * install.
     */
    override fun onUpdate(product: ProductDescriptor, target: ProductDescriptor) {
        installArchive(product)
    }

    override fun onCancel(product: ProductDescriptor) = Unit

    override fun onRemove(product: ProductDescriptor) {
        removeExisting(product)
    }

    /**
     * The recorded install path is compared with the path the current version label gives. If they
     * differ, for example after the label changed, the old copy is deleted first so only one
     * remains after installArchive.
     */
    override fun onRepair(product: ProductDescriptor) {
        val installPath = loadContents(product)
        val versionLabel = getVersionLabel(product)
        val stagingPath = resolvePath(product, versionLabel)
        W7.i.b("${s[2]}$installPath${s[28]}$stagingPath")
        if (installPath != stagingPath) {
            deleteFile(File(installPath))
        }
        installArchive(product)
    }

    /**
     * Uses the sanitized installed version when it is non-empty. Otherwise it uses the name label,
     * with the version info appended unless the product version equals s[24].
     */
    override fun getVersionLabel(product: ProductDescriptor): String {
        val rawVersion = FileCopier.sanitizeFileName(getInstalledVersion(product))
        val readable = product.getRaw().getNameLabel()
        return rawVersion.ifEmpty {
            if (product.getVersion() == s[24]) readable else "$readable ${product.getRaw().getVersionInfo().d()}"
        }
    }

    /**
     * The result is always a child of stagingDir: the given name plus the fixed suffix s[27], as
     * an absolute path.
     */
    override fun resolvePath(product: ProductDescriptor, sanitizedName: String): String {
        return FileCopier.resolveChild(stagingDir, "$sanitizedName${s[27]}").absolutePath
    }

    private fun installArchive(product: ProductDescriptor) {
        // This value is only tested for null, at the launcher copy below.
        val shouldSimulate = ProductDescriptor.getCachedInts()
        // On any other platform, and when the settings check below does not match, the method logs
        // and returns without calling fail.
        if (!PlatformInfo.isMac()) {
            W7.i.a(s[3])
            return
        }
        val supportedOs = product.getRaw().getSettings().b()
        if (!(supportedOs == s[44] || product.getRaw().getSettings().b() == s[19])) {
            W7.i.a(s[26])
            return
        }
        val installDirectory = product.getInstallPath()
        val downloadedApps = File(installDirectory).listFiles(SuffixDirectoryFilter) ?: emptyArray()
        // Exactly one entry accepted by SuffixDirectoryFilter is required, so zero, two or an
        // unreadable directory all reach fail.
        if (downloadedApps.size != 1) {
            val summary = downloadedApps.joinToString(s[32])
            val failurePrefix = "${s[49]}$summary${s[5]}$installDirectory"
            W7.i.a(failurePrefix)
            fail("${s[6]}$installDirectory")
        }

        val appBundle = downloadedApps[0]
        if (!(stagingDir.exists() || stagingDir.mkdirs())) {
            fail("${s[51]}$stagingDir")
        }

        val archivePath = writeContents(product)
        W7.i.a("${s[43]}$appBundle")
        W7.i.a("${s[39]}$archivePath")

        val tempDir = createTempDir()
        val extracted = FileCopier.resolveChild(File(tempDir.path), s[50])

        // Falls back to the raw name-and-version when sanitizing leaves nothing.
        val sanitizedName = FileCopier.sanitizeFileName(getInstalledVersion(product))
        val targetFolderName = if (sanitizedName.isEmpty()) {
            product.getRaw().getNameAndVersion()
        } else {
            sanitizedName
        }

        val installRoot = AppPaths.getInstallParentDir()
        // The tool directory sits two fixed levels below the install parent and must already be a
        // directory.
        val toolboxDir = FileCopier.resolveChild(FileCopier.resolveChild(installRoot, s[18]), s[0])
        if (!toolboxDir.isDirectory) {
            fail("${s[20]}${toolboxDir.absolutePath}")
        }

        val rollbackMessage = "${s[40]}$targetFolderName${s[52]}"
        // A failure of the first program is passed to fail with the rollback text and the original
        // error as cause.
        runCatching {
            ProcessManager.runWithTimeout(
                File(s[29]),
                listOf(s[33], toolboxDir.absolutePath, extracted.absolutePath)
            )
            Unit
        }.getOrElse { error ->
            fail("$rollbackMessage${s[23]}${error.message}", error)
        }

        ProcessManager.runWithTimeout(File(s[36]), listOf(s[47], "$extracted${s[54]}"))

        FileCopier.resolveChild(extracted, s[53]).mkdirs()
        // Any old launcher at the target is removed before copying.
        val configInfo = DirectoryLocator.configXml.loadLaunchInfo(appBundle)
        val targetLauncher = FileCopier.resolveChild(extracted, s[4])
        if (targetLauncher.exists()) {
            targetLauncher.delete()
        }
        val launcherSource = File(configInfo.b())
        val launcherIsFile = launcherSource.isFile
        if (!launcherIsFile) {
            W7.i.d(s[14] + configInfo.b())
        }
        // The copy is tried when the source is a file, or when the cached value is null even if it
        // is not. copyTo overwrites, and a failed copy is only logged.
        if (launcherIsFile || shouldSimulate == null) {
            runCatching {
                launcherSource.copyTo(targetLauncher, true)
                Unit
            }.onFailure {
                W7.i.d("${s[7]}${configInfo.b()}${s[37]}$targetLauncher")
            }
        }

        // The identifier drops every match of regex s[25] from the name-and-version and adds the
        // s[41] prefix; the data directory is canonicalized.
        val settings = ToolboxSettings(
            installationFolder = targetFolderName,
            productIdentifier = s[41] + Regex(s[25]).replace(product.getRaw().getNameAndVersion(), ""),
            productVersion = product.getRaw().getVersion(),
            dataDirectory = File(configInfo.a()).canonicalPath,
            channelId = s[45]
        )
        W7.i.b("${s[42]}${settings.d()}${s[38]}${settings.e()}")
        DirectoryLocator.configXml.writeSettings(extracted, settings)

        // An archive already at the output path is deleted before the final program runs; a failed
        // delete is only logged.
        if (File(archivePath).exists() && !deleteFile(File(archivePath))) {
            W7.i.d("${s[1]}$archivePath")
        }

        val failureMessage = "${s[46]}$archivePath${s[48]}$appBundle"
        runCatching {
            ProcessManager.runWithTimeout(
                File(s[22]),
                listOf(extracted.canonicalPath, archivePath)
            )
            Unit
        }.getOrElse { error ->
            fail("$failureMessage${s[23]}${error.message}", error)
        }
    }

    /**
     * A missing file is not an error, but a failed delete of an existing one calls fail.
     */
    private fun removeExisting(product: ProductDescriptor) {
        val installFile = File(loadContents(product))
        W7.i.a("${s[8]}$installFile")
        if (installFile.exists() && !deleteFile(installFile)) {
            fail("${s[21]}$installFile${s[30]}")
        }
    }

    companion object FileRemover {
        private val s: Array<String>

        /**
         * Fills 56 slots. Each chunk is read after the current offset with the current length,
         * then the char right after the chunk gives the next chunk's length. Once the first block
         * is used up, the second block is read with seed 12.
         */
        init {
            val decoded = arrayOfNulls<String>(56)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = '\u001e'.code
            var offset = -1
            var seed = 11
            while (true) {
                offset++
                decoded[count++] = decrypt(seed, toXorKey(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = encoded[offset].code
                    continue
                }
                if (seed == 12) {
                    break
                }
                // switch to the second encoded block
                encoded = ""
                length = encoded.length
                chunkLength = '\u0018'.code
                offset = -1
                seed = 12
            }
            s = decoded as Array<String>
        }

        /**
         * deleteRecursively removes directories with their contents and returns false if any part
         * could not be deleted.
         */
        fun deleteFile(file: File): Boolean = file.deleteRecursively()

        /**
         * Only single-char chunks get an extra XOR with 83; longer chunks pass through unchanged.
         */
        private fun toXorKey(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 83).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with seed xor a constant picked by index modulo 7. For example, index
         * 8 gives r = 69, and with seed 11 the mask is 78. The result is interned.
         */
        private fun decrypt(seed: Int, toCharArray: CharArray): String {
            var idx = 0
            val length: Int = toCharArray.size
            while (idx < length) {
                val c: Char = toCharArray[idx]
                val r: Int =
                    when (idx % 7) {
                        0 -> {
                            119
                        }

                        1 -> {
                            69
                        }

                        2 -> {
                            95
                        }

                        3 -> {
                            92
                        }

                        4 -> {
                            73
                        }

                        5 -> {
                            76
                        }

                        else -> {
                            83 // "S"
                        }
                    }
                toCharArray[idx] = (c.toInt() xor (seed xor r)).toChar()
                idx++
            }
            return String(toCharArray).intern()
        }
    }
}
