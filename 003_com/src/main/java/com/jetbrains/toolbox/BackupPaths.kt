/*
 * Builds file names and paths next to an installed app's home directory, and wraps
 * read-modify-save access to an archive file. Every name part comes from a 12-entry string table
 * decoded once, when the object is created. The temp file and the marker file sit beside the home
 * directory, and each adds its own suffix to the directory's name.
 */
package com.jetbrains.toolbox

import java.io.File

object BackupPaths {
    private val strings = buildStrings()

    /**
     * Computed once at initialization, so a later change of the PlatformInfo flag does not change
     * the name. When the flag is off, the middle part is left out.
     */
    val baseDirName: String = strings[7] + (if (FeatureFlags.PlatformInfo.isEnabled()) strings[5] else "") + strings[2]

    /**
     * The archive is saved back to the file it was read from, after the callback has changed it.
     * If the callback throws, save is not reached and the file stays as it was read.
     */
    fun useArchive(file: File, callback: (ArchiveReader) -> Unit) {
        val archive = ArchiveReader.read(file)
		callback.invoke(archive)
        archive.save(file)
    }

    /**
     * Returns the canonical path of the shared prefix only when each normalized name equals that
     * prefix plus its own expected suffix. A null or blank argument, or any other pair, gives
     * null.
     */
    fun resolveCanonicalPath(version: String?, archiveDir: String?): String? {
        if (version.isNullOrBlank() || archiveDir.isNullOrBlank()) return null
        val versionDir = NormalizeName.invoke(version)
        val archiveDirName = NormalizeName.invoke(archiveDir)
        val commonPrefix = versionDir.commonPrefixWith(archiveDirName)
        if (versionDir == commonPrefix + strings[11] && archiveDirName == commonPrefix + strings[1]) {
            return File(commonPrefix.trimEnd(*charArrayOf())).canonicalPath
        } else {
            return null
        }
    }

    /**
     * For a home directory at parent/app, the result is a file in parent whose name is "app" plus
     * the temp suffix, so it lies beside the home directory, not inside it.
     */
    fun getTempFile(app: InstalledApp): File {
        val dir = app.homeDirectory
        val parent = dir.parentFile
        return FileUtils.resolve(parent, dir.name + strings[8])
    }

    private fun getMarkerFile(app: InstalledApp): File {
        val dir = app.homeDirectory
        val parent = dir.parentFile
        return FileUtils.resolve(parent, dir.name + strings[10])
    }

    /**
     * Public entry point to the private marker-file lookup.
     */
    fun markerFileOf(app: InstalledApp) = getMarkerFile(app)

    private fun buildStrings(): Array<String> {
        // Both passes write through one running counter, so the second pass fills the slots that
        // follow the first pass's entries.
        val xorStringArray = Array<String>(12) { "" }
        var i = 0
        var encodedSequence = ""
        var sequenceLength = encodedSequence.length
        var charsLength = 4
        val totalLength = sequenceLength
        var j = -1

        while (true) {
            ++j
            val decryptedString =
                decrypt(60, toXorChars(encodedSequence.substring(j, j + charsLength)!!))
            xorStringArray[i++] = decryptedString!!

            j += charsLength
            if (j >= totalLength) {
                break
            }

            charsLength = encodedSequence[j].code
        }

        encodedSequence = ""
        sequenceLength = encodedSequence.length
        charsLength = 8
        var index = -1

        // Uses the same chunk scheme as the first pass, but with its own first length and start
        // key.
        while (true) {
            index++
            val decryptedString2 =
                decrypt(108, toXorChars(encodedSequence.substring(index, index + charsLength)!!))
            xorStringArray[i++] = decryptedString2!!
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
            array1[0] = array1[0].toInt().xor(19).toChar()
        }
        return array1
    }

    // Decodes a string hidden with a position-dependent XOR mask.
    private fun decrypt(initialXorKey: Int, array: CharArray): String {
        val length = array.size
        var xorKey = initialXorKey
        var arrayIndex = 0

        while (arrayIndex < length) {
            val currentChar = array[arrayIndex].toInt()
            val keyMask = when (arrayIndex % 7) {
                0 -> 9
                1 -> 126
                2 -> 62
                3 -> 33
                4 -> 91
                5 -> 23
                else -> 19
            }
            val decryptedCharCode = currentChar.xor(keyMask xor xorKey)
            array[arrayIndex] = decryptedCharCode.toChar()
            ++arrayIndex
        }

        return String(array).intern()!!
    }


}
