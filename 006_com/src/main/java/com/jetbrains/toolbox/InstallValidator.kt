/*
 * Checks installed items and patches and reports each result as a Boolean instead of passing
 * errors on. isItemValid runs resolveAppFile and isPatchValid runs checkPatchType, and each
 * returns true only when its check finishes without throwing. The messages and the expected patch
 * type come from a strings table that the companion builds once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Patch
import java.io.File

class InstallValidator private constructor() {
	fun isItemValid(baseItem: InstalledItem): Boolean {
		return try {
			resolveAppFile(baseItem, baseItem.installPath)
			true
		} catch (t: Throwable) {
			false
		}

	}

	private fun resolveAppFile(myBaseImage: InstalledItem, appPath: File): File {
		val launcher = myBaseImage.baseItem.launcher
		val executablePath = launcher?.executablePath
		if (executablePath == null || executablePath.isEmpty()) {
			ErrorReporter.fail(strings[1])
		}

		val file = File(appPath, executablePath)
		// Canonical paths resolve any ".." segments, so an executablePath of "../x" under /opt/app
		// becomes /opt/x and lacks the "/opt/app/" prefix; adding the separator also rejects
		// /opt/app itself and siblings such as /opt/app2.
		if (!file.canonicalPath.startsWith(appPath.canonicalPath + File.separator)) {
			ErrorReporter.fail(strings[6])
		}

		if (!file.isFile) {
			ErrorReporter.fail(strings[5])
		}

		return file
	}

	fun isPatchValid(item: Patch): Boolean {
		var ret = false
		try {
			checkPatchType(item)
			ret = true
		} catch (t: Throwable) {
			// ignore
		}

		return ret
	}

	private fun checkPatchType(patch: Patch) {
		val fromBuild = patch.type
		// The patch type must equal strings[3] exactly, and the failure message appends the
		// rejected type to strings[0].
		if (fromBuild != strings[3]) {
			ErrorReporter.fail(strings[0] + fromBuild)
		}
	}

	companion object {
		private val strings = buildStrings()

		// Decodes two packed string tables; every chunk after the first of a table is preceded by a char holding its length
		@Suppress("UNCHECKED_CAST")
		private fun buildStrings(): Array<String> {
			val result = arrayOfNulls<String>(8)
			var count = 0
			var blob = ""
			var length = blob.length
			var chunk = 24
			var start = -1
			while (true) {
				// start begins at -1 so this step lands on 0; on later passes it skips the length
				// char, for example moving from 24 to 25 after the first 24-char chunk.
				start++
				result[count++] = decode(118, toChars(blob.substring(start, start + chunk)))
				start += chunk
				if (start >= length) break
				chunk = blob[start].code
			}
			blob = ""
			length = blob.length
			chunk = 64
			start = -1
			while (true) {
				start++
				result[count++] = decode(112, toChars(blob.substring(start, start + chunk)))
				start += chunk
				if (start >= length) break
				chunk = blob[start].code
			}
			return result as Array<String>
		}

		private fun toChars(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2)
				chars[0] = (chars[0].code xor 0x54).toChar()
			return chars
		}

		private fun decode(seed: Int, chars: CharArray): String {
			for (i in chars.indices) {
				val key = when (i % 7) {
					0 -> 117
					1 -> 67
					2 -> 5
					3 -> 126
					4 -> 61
					5 -> 121
					else -> 84
				}
				chars[i] = (chars[i].code xor (seed xor key)).toChar()
			}
			return String(chars).intern()
		}
	}
}
