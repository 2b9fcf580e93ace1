/*
 * Installs, upgrades, updates and uninstalls a product bundle under installDir on macOS, through
 * the lifecycle callbacks it overrides from AbstractFileHandler. On construction it logs, then
 * deletes plain files in installDir that match the entry filter. Every log and error text comes
 * from a string table decoded once in the companion. Install and upgrade both go through
 * installPackage, which checks platform and policy id, picks the single matching package from
 * product.path, stages a temp dir with external commands, updates its entry, then runs a final
 * command with that dir and the writeState path. Update deletes the readState location when
 * buildPath now differs, and uninstall deletes the readState location.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

class FileUpdateTask(
    private val installDir: File,
    dataStore: DataStore,
) : AbstractFileHandler(dataStore) {

    companion object {

        /**
         * Filled once when the companion initializes; every log and error text in the class
         * indexes into it, so each index used must be below 56.
         */
        private val strings: Array<String> = decodeStrings()

        /**
         * deleteRecursively returns false if any part could not be removed, which can leave a
         * partly deleted tree behind.
         */
        fun deleteFile(file: File): Boolean = file.deleteRecursively()

        /**
         * Decodes the string table from two encoded blobs of length-prefixed chunks.
         */
        private fun decodeStrings(): Array<String> {
            // Each decoded chunk takes the next slot in order, so table indices follow chunk order
            // across both blobs.
            val result = arrayOfNulls<String>(56)
            var count = 0
            var blob = ""
            var length = blob.length
            // The first chunk's length is set here rather than read from the blob; each later
            // length is the character right after the previous chunk.
            var chunkLength = '\u0003'.code
            // Starts at -1 because pos is incremented before every read. With a first length of 3,
            // the chunk is 0..2, the character at 3 gives the next length, and the next chunk
            // starts at 4.
            var pos = -1
            // XORed with the per-position mask in decodeChunk; the second blob switches to its own
            // key and first length.
            var key = 95
            var secondBlob = false
            while (true) {
                pos++
                result[count++] = decodeChunk(key, toChars(blob.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = blob[pos].code
                    continue
                }
                // When the first blob runs out, the loop switches once to the second; when that
                // runs out too, the loop ends.
                if (secondBlob) {
                    break
                }
                secondBlob = true
                blob = ""
                length = blob.length
                chunkLength = '\b'.code
                pos = -1
                key = 71
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // A single-character chunk gets an extra XOR before the shared mask. A zero-length
            // chunk would throw on chars[0].
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x16).toChar()
            }
            return chars
        }

        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 positions, so index 7 uses the same mask as index 0.
                val mask = when (index % 7) {
                    0 -> 11
                    1 -> 32
                    2 -> 123
                    3 -> 115
                    4 -> 22
                    5 -> 110
                    else -> 22
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern() makes equal decoded texts share one String instance.
            return String(chars).intern()
        }
    }

    init {
        W7.i.a(strings[2] + installDir)

        // Failures while listing or deleting are logged and swallowed, so construction never fails
        // here. Only regular files are deleted; matching directories stay.
        try {
            // delete leftover files in the installation dir that match the entry filter
            installDir.listFiles(EntryPrefixFilter.instance)?.forEach { file ->
                if (file.isFile) {
                    deleteFile(file)
                }
            }
        } catch (thr: Throwable) {
            W7.i.c(thr)
        }
    }

    /** @inheritDoc */
    override val name: String
        get() = strings[42]

    /** @inheritDoc */
    override fun onInstall(product: ProductDescriptor) {
        installPackage(product)
    }

    /** @inheritDoc */
    override fun onUpgrade(product: ProductDescriptor, previousProduct: ProductDescriptor) = installPackage(product)

    /** @inheritDoc */
    override fun onRepair(product: ProductDescriptor) = Unit

    /** @inheritDoc */
    override fun onUninstall(product: ProductDescriptor) = removePackage(product)

    /** @inheritDoc */
    override fun onUpdate(product: ProductDescriptor) {
        // readState gives the stored location, and buildPath gives the location the current
        // version maps to.
        val previousLocation = readState(product)
        val newLocation = buildPath(product, getVersion(product))

        W7.i.b(strings[6] + previousLocation + strings[32] + newLocation)

        // Compared as plain strings; when they are equal nothing is deleted and installPackage
        // runs against the same location.
        if (previousLocation != newLocation) {
            // the location has changed, remove the old files
            deleteFile(File(previousLocation))
        }
        // now install the new one
        installPackage(product)
    }

    /** @inheritDoc */
    override fun getVersion(product: ProductDescriptor): String {
        // The sanitized installed version is used if it is non-empty. Otherwise the channel
        // matching strings[12] gets fullName alone, and any other channel gets fullName, a space
        // and stats.displayName. For example, an empty version with fullName "X" and displayName
        // "Y" gives "X Y".
        val detailedVersion = findInstalledVersion(product).sanitizeName()
        val item = product.handle
        val versionNoNumber = item.fullName
        val prefix = when {
            detailedVersion.isNotEmpty() -> detailedVersion
            product.channelId == strings[12] -> versionNoNumber
            else -> "$versionNoNumber ${item.stats.displayName}"
        }

        return prefix
    }

    /** @inheritDoc */
    override fun buildPath(product: ProductDescriptor, versionNumber: String): String {
        // installDir plus version plus a fixed suffix, made absolute; onUpdate compares this
        // result to readState as a string.
        return installDir.resolveFile(versionNumber + strings[36]).absolutePath
    }

    /**
     * MacOS specific installation steps to transfer the bundle to the correct location.
     */
    private fun installPackage(product: ProductDescriptor) {
        // Last chance confirm the platform is correct.
        if (!PlatformInfo.instance.isMac) {
            // A wrong platform or an unaccepted policy id only logs and returns, so onInstall and
            // onUpgrade finish without installing anything.
            W7.i.a(strings[47])
            return
        }
        if (product.handle.policy.id != strings[34] && product.handle.policy.id != strings[0]) {
            W7.i.a(strings[19])
            return
        }

        val installerLocation = product.path
        val installSourcePackages = File(installerLocation).listFiles(DirectoryPrefixFilter.instance) ?: emptyArray()
        // A null listing becomes empty, so no matches and several matches both reach fail.
        if (installSourcePackages.size != 1) {
            W7.i.a(strings[13] + installSourcePackages.joinToString(strings[22]) + strings[40] + installerLocation)
            fail(strings[1] + installerLocation)
        }

        val installSourcePackage = installSourcePackages.first()

        // mkdirs is tried only when the directory is missing.
        if (!installDir.exists() && !installDir.mkdirs()) {
            fail(strings[44] + installDir)
        }

        // writeState runs before any command. The path it returns is the argument of the final
        // command, and it is deleted first if it exists.
        val statePath = writeState(product)

        W7.i.a(strings[29] + installSourcePackage)
        W7.i.a(strings[15] + statePath)

        // The staging dir is a fixed-name child of the directory that createTempDir returns.
        val tmpDir = File(createTempDir().path).resolveFile(strings[38])

        val version = findInstalledVersion(product).sanitizeName()
        val finalName = if(version.isEmpty()) product.handle.displayTitle else version

        with(AppPaths.instance) {
            // Local extension that returns its receiver after checking it is a directory, so it
            // can end a resolveFile chain.
            fun File.assertIsDir() = apply { if (!isDirectory) fail(strings[55] + absolutePath) }
            val resourceDir = installRootDir
                .resolveFile(strings[48])
                .resolveFile(strings[43])
                .assertIsDir()

            val errorPrefix = strings[11] + finalName + strings[33]

            // Only the first and last commands wrap their exceptions with a prefixed message;
            // exceptions from the middle command propagate unchanged.
            try {
                ProcessManager.executeWithTimeout(
                    File(strings[31]),
                    listOf(strings[25], resourceDir.absolutePath, tmpDir.absolutePath)
                )
            } catch (e: Throwable) {
                fail(errorPrefix + strings[23] + e.message, e)
            }

            ProcessManager.executeWithTimeout(
                File(strings[41]),
                listOf(strings[45], "$tmpDir${strings[27]}")
            )

            tmpDir.resolveFile(strings[17]).mkdirs()
            val symbolicLinks = SymlinkResolver.instance
            val bundle = symbolicLinks.readPaths(installSourcePackage)

            // Any icon already in the staging dir is removed. A missing or uncopyable vendor icon
            // is only logged, so the install continues without it.
            val sourceIcon = tmpDir.resolveFile(strings[26])
            if (sourceIcon.exists()) {
                sourceIcon.delete()
            }

            val vendorIcon = File(bundle.iconFilePath)
            if (!vendorIcon.isFile) {
                W7.i.d(strings[18] + bundle.iconFilePath)
            } else {
                try {
                    vendorIcon.copyTo(sourceIcon, true)
                } catch (err: Throwable) {
                    W7.i.d(strings[8] + bundle.iconFilePath + strings[53] + sourceIcon)
                }
            }
            // The table's regex strips matches from the display title, and the result is appended
            // to a fixed prefix to form bundleId.
            val sanitizedName = Regex(strings[39]).replace(product.handle.displayTitle, "")

            val installedBundle = BundleInfo(
                title = finalName,
                bundleId = strings[30] + sanitizedName,
                shortVersion = product.handle.subtitle,
                targetLocation = File(bundle.targetLocation).canonicalPath,
                iconFilePath = strings[9],
            )

            W7.i.b(strings[46] + installedBundle.targetLocation + strings[14] + installedBundle.iconFilePath)

            symbolicLinks.updateEntry(tmpDir, installedBundle)
            // A failed deletion here is only logged, so the final command still runs with the old
            // entry in place.
            if (File(statePath).exists()) {
                val deletionResult = deleteFile(File(statePath))
                if (!deletionResult) {
                    W7.i.d(strings[49] + statePath)
                }
            }
            val copyError = strings[16] + statePath + strings[50] + installSourcePackage
            try {
                ProcessManager.executeWithTimeout(
                    File(strings[37]),
                    listOf(tmpDir.canonicalPath, statePath)
                )
            } catch (e: Throwable) {
                fail(copyError + strings[23] + e.message, e)
            }
        }
    }

    /**
     * MacOS specific steps needed to remove the bundle from the machine.
     */
    private fun removePackage(product: ProductDescriptor) {
        // Deletes whatever location readState returns. A missing path is skipped without error,
        // and only a failed recursive delete reaches fail.
        val installerLocation = readState(product)
        val installation = File(installerLocation)

        W7.i.a(strings[52] + installation)
        if (installation.exists()) {
            val deletionResult = deleteFile(installation)
            if (!deletionResult) {
                fail(strings[24] + installation + strings[5])
            }
        }
    }
}
