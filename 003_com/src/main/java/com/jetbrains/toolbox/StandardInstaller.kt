/*
 * Installs or updates an app by reconciling a temporary archive beside its home directory with the
 * settings and a stored metadata object. createMetadata gathers the manifest archive's version,
 * the temp archive's header and a canonical path. install builds that metadata and reads the local
 * store. It then either hands channel info to the store and rewrites the version file, or writes
 * the store back and corrects the temp archive's version and directory entries to match the
 * settings. Keys and messages come from a 29-entry string table decoded when the companion loads.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W7

class StandardInstaller(
    private val metadataStore: AbstractLocalStore,
) : Installer3 {
	override val id: String get() = strings[13]

    /**
     * Returns null when the app has no manifest or the manifest version is empty. A failure
     * opening the temp archive goes to ErrorReporter.throwWrapped with the error message appended.
     */
    override fun createMetadata(app: InstalledApp): fR? {
        val manifest = app.settings.manifest() ?: return null
        val version = manifest.version
        if (version.isEmpty()) {
            return null
        } else {
            val root = buildObject()
			root.a(strings[1], readVersion(manifest))
            val summary = try {
                openArchive(app)
            } catch (error: Throwable) {
                ErrorReporter.throwWrapped(strings[22] + strings[10] + error.message, error)
            }
			root.a(strings[27], summary.getHeader())
            // If either archive value is null or blank, resolveCanonicalPath gives null and an
            // empty string is stored instead.
            val versionId = BackupPaths.resolveCanonicalPath(summary.getValue(strings[2]), summary.getValue(strings[12]))
			root.a(strings[15], versionId.orEmpty())

            return root
        }
    }

    override fun install(settings: fR, app: InstalledApp) {
        W7.i.b(strings[0] + settings)
        val meta = try {
            createMetadata(app)
        } catch (error: Throwable) {
            ErrorReporter.throwWrapped(strings[23] + strings[26] + error.message, error)
        }
        // With no metadata, the method ends without touching the store or the archive.
        if (meta == null) return

        val targetMeta = meta!!
        // If the store read returns null, a new empty object is used, so the write branch always
        // has a value to write.
        val localStore = try {
            metadataStore.read(app)
        } catch (error: Throwable) {
            ErrorReporter.throwWrapped(strings[17] + strings[26] + error.message, error)
        } ?: buildObject()

		// readBoolean may return null; comparing with true sends a missing flag to the else
		// branch.
		val updateExact = AbstractLocalStore.readBoolean(settings, strings[25])
        if (updateExact == true) {
            try {
                metadataStore.consume(app.channelInfo, ApplyProxy)
            } catch (error: Throwable) {
				W7.i.d(error, strings[14] + error.message)
            }
            VersionService.writeVersionFile(app)
        } else {
            try {
				metadataStore.write(app, localStore)
            } catch (error: Throwable) {
                ErrorReporter.throwWrapped(strings[7] + strings[26] + error.message, error)
            }

            val tempFile = BackupPaths.getTempFile(app)
            // A missing temp file is reported through ErrorReporter before the archive is opened
            // below.
            if (!tempFile.exists()) {
                ErrorReporter.throwWrapped(strings[24] + tempFile)
            }

            val summary = openArchive(app)
            val actualVersion = summary.getHeader()
            val expectedVersion = AbstractLocalStore.readString(settings, strings[6])
            if (expectedVersion != null) {
                // When the header differs, the expected version is written into the temp archive
                // and the properties are applied again. For example, header "2" with expected "3"
                // causes a rewrite, while equal values do not.
                if (actualVersion != expectedVersion) {
                    W7.i.b(strings[19] + actualVersion + strings[28] + expectedVersion)
                    BackupPaths.useArchive(tempFile, WriteValue<String>(expectedVersion))
					VersionService.applyProperties(app)
                }

                val expectedDir = AbstractLocalStore.readString(targetMeta, strings[21])
                val actualDir = AbstractLocalStore.readString(settings, strings[21])
                // The directory value in the computed metadata is compared with the one in the
                // settings; on a mismatch, the settings value is written into the archive.
                if (expectedDir != actualDir) {
					W7.i.b(strings[8] + expectedDir + strings[3] + actualDir)
                    BackupPaths.useArchive(tempFile, PathSettingsAction(actualDir))
					VersionService.applyProperties(app)
                }
            } else {
                ErrorReporter.throwWrapped(strings[16])
            }
        }
    }

    private fun openArchive(app: InstalledApp): ArchiveReader = ArchiveReader.read(BackupPaths.getTempFile(app))

	/**
	 * Reads the header of the archive named by the manifest. A missing header is logged with the
	 * location and replaced by a fixed fallback string.
	 */
	private fun readVersion(manifest: PackageMeta): String {
        val location = manifest.name
        val archive = ArchiveReader.read(location)
        val version = archive.getHeader()
        if (version == null) {
			W7.i.d(strings[18] + location)

            return strings[4]
        } else {
            return version
        }
    }

    companion object {
        private val strings = buildStrings()

        private fun buildStrings(): Array<String> {
            // Two passes, each with its own start key and first chunk length, fill this array in
            // order through the shared counter i.
            val xorStringArray = Array<String>(29) { "" }
            var i = 0
            var encodedSequence = ""
            var sequenceLength = encodedSequence.length
            var charsLength = 28
            val totalLength = sequenceLength
            var j = -1

            while (true) {
                ++j
                val decryptedString =
                    decrypt(5, toXorChars(encodedSequence.substring(j, j + charsLength)))
                xorStringArray[i++] = decryptedString

                j += charsLength
                if (j >= totalLength) {
                    break
                }

                charsLength = encodedSequence[j].code
            }

            encodedSequence = ""
            sequenceLength = encodedSequence.length
            charsLength = 3
            var index = -1

            while (true) {
                index++
                val decryptedString2 =
                    decrypt(48, toXorChars(encodedSequence.substring(index, index + charsLength)))
                xorStringArray[i++] = decryptedString2
                index += charsLength
                if (index < sequenceLength) {
                    charsLength = encodedSequence[index].code
                    continue
                }
                break
            }
            return xorStringArray
        }

        private fun toXorChars(string: String): CharArray {
            val array1 = string.toCharArray()
            if (array1.size < 2) {
                array1[0] = array1[0].toInt().xor(22).toChar()
            }
            return array1
        }

        // Decodes a string hidden with a position-dependent XOR mask.
        private fun decrypt(initialXorKey: Int, array: CharArray): String {
            val length = array.size
            val xorKey = initialXorKey
            var arrayIndex = 0

            while (arrayIndex < length) {
                val currentChar = array[arrayIndex].toInt()
                val keyMask = when (arrayIndex % 7) {
                    0 -> 5
                    1 -> 73
                    2 -> 113
                    3 -> 39
                    4 -> 114
                    5 -> 28
                    else -> 22
                }
                array[arrayIndex] = currentChar.xor(keyMask xor xorKey).toChar()
                ++arrayIndex
            }

            return String(array).intern()
        }
    }
}
