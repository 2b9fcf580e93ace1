/*
 * Finds files that sit next to an app's install directory and edits property files in place. It
 * also checks whether two location strings differ only by their expected suffixes, and
 * ReleaseUpdater uses that to resolve an install directory. The paths and suffixes come from a
 * strings table built when the object first loads.
 */
package com.jetbrains.toolbox

import java.io.File

object UpdateFiles {

    // String constants, stored encoded and decoded at initialization.
    private val strings: Array<String> = decodeStrings()

    /**
     * The middle part is added only on Windows, so the name differs by platform.
     */
    val rootName: String = "${strings[11]}${if (PlatformInfo.isWindows()) strings[1] else ""}${strings[10]}"

	fun withPropertiesFile(installInfo: File, block: ConfigFile.() -> Unit) {
        val configFile = ConfigFile.parser.load(installInfo)
		// The block edits the parsed file, which is then saved to the same path; if the block
		// throws, nothing is saved.
		configFile.block()
        configFile.save(installInfo)
	}

	/**
	 * Returns the canonical path of the common prefix of two locations
	 * when each of them is that prefix followed by its expected suffix,
	 * or null otherwise or when either location is blank.
	 */
	fun resolveInstallDir(oldLocation: String?, newLocation: String?): String? {
		if (oldLocation == null || oldLocation.isBlank()) return null
		if (newLocation == null || newLocation.isBlank()) return null

		val currentLoc = StringCleaner.cleanString(oldLocation)
		val updateLoc = StringCleaner.cleanString(newLocation)

		// Both cleaned locations must equal this shared prefix plus their own fixed suffixes. If
		// the two suffixes begin with the same character, the prefix grows into them and the check
		// fails.
		val installDir = currentLoc.commonPrefixWith(updateLoc)
		val currentError = currentLoc != installDir + strings[7]
		val updateError = updateLoc != installDir + strings[8]

		if (currentError || updateError) return null

		// canonicalPath turns the prefix into an absolute, normalised path and can throw an
		// IOException.
		return File(installDir.trim(*charArrayOf())).canonicalPath
	}

    fun getInfoFile(installedApp: InstalledApp): File {
        // The info file is a sibling of the install directory, named after it plus a suffix; for
        // example, a directory /apps/tool gives /apps/tool followed by that suffix.
        return installedApp.installDir.let { it.parentFile.resolveChild("${it.name}${strings[9]}") }
    }

    private fun resolvePendingFile(installedApp: InstalledApp): File {
        return installedApp.installDir.let { it.parentFile.resolveChild("${it.name}${strings[6]}") }
    }


    /** @see resolvePendingFile */
    fun getPendingFile(installedApp: InstalledApp) = resolvePendingFile(installedApp)


    private fun decodeStrings(): Array<String> {
        val table = ArrayList<String>(12)
        decodeSegment(table, "", 4, 61)
        decodeSegment(table, "", 11, 92)
        return table.toTypedArray()
    }

    // Each entry is preceded by its length; the first entry's length is given separately.
    private fun decodeSegment(table: MutableList<String>, data: String, firstLength: Int, key: Int) {
        var length = firstLength
        var index = 0
        while (true) {
            table += decode(key, toChars(data.substring(index, index + length)))
            index += length
            if (index >= data.length) return
            // Each later entry's length is the char code of the character just before it.
            length = data[index].code
            index++
        }
    }

    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // A one-character entry is xored with 0x13 first.
            chars[0] = (chars[0].code xor 0x13).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 70
                1 -> 56
                2 -> 3
                3 -> 25
                4 -> 68
                5 -> 16
                else -> 19
            }
            // Same scheme as ReleaseUpdater, but with its own masks; index 9 uses mask 3, since 9
            // % 7 = 2.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
