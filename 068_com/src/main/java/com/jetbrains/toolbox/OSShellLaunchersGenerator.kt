/*
 * Builds the text of a launcher script for an installed feed item, picking the Windows, Linux or
 * macOS variant by the running OS. Every literal piece of script text and every error message
 * comes from a string table that is decoded once, when the object is initialized. Each generator
 * splices a header (build name and version plus the current timestamp) and the resolved executable
 * path between table entries. Each generator checks that its target exists first and throws
 * IllegalStateException if it does not.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationPackageType
import java.io.File
import java.time.LocalDateTime

/**
 * Creates a shell script that will launch the item on the current OS.
 */
object OSShellLaunchersGenerator {

	// Encoded string table: each blob is a sequence of length-prefixed chunks, decoded with its own key
	private val shellStrings: Array<String> = run {
		val decoded = ArrayList<String>(29)
		// Each blob is decoded with its own key, and the triple's third value gives the length of
		// that blob's first chunk.
		for ((blob, key, firstLength) in listOf(Triple("", 62, 4), Triple("", 52, 21))) {
			var length = firstLength
			var offset = -1
			while (true) {
				offset++
				decoded.add(decode(key, toChars(blob.substring(offset, offset + length))))
				offset += length
				if (offset >= blob.length) break
				// The character just after a chunk holds the length of the next chunk, so the loop
				// skips over it.
				length = blob[offset].code
			}
		}
		decoded.toTypedArray()
	}

	fun generateShellScript(item: LocalFeedItem): String =
		"${shellStrings[19]}${Build.applicationFullNameVersion}${shellStrings[0]}${LocalDateTime.now()}".run {
			when {
				OS.isWindows() -> generateShellScriptWindows(item, this)
				OS.isLinux() -> generateShellScriptLinux(item, this)
				OS.isMac() -> generateShellScriptMac(item, this)
				else -> error(shellStrings[4])
			}
		}

	private fun generateShellScriptWindows(item: LocalFeedItem, withLove: String): String {
		val commandPath = File(item.installDir).div(item.feedItem.`package`.command)
		check(commandPath.exists()) { shellStrings[3] + item.feedItem.presentableFullNameAndVersionAndBuild + shellStrings[6] + item.applicationDir }
		val convertedPath: String = Win32Integration.convertArgListToString(listOf(commandPath.absolutePath))

		return "${shellStrings[1]}$withLove${shellStrings[7]}$convertedPath${shellStrings[21]}".trimMargin()
	}

	private fun generateShellScriptLinux(item: LocalFeedItem, withLove: String): String {
		val commandPath = File(item.installDir).div(item.feedItem.`package`.command)
		check(commandPath.exists()) { shellStrings[3] + item.installDir }

		return "${shellStrings[5]}$withLove${shellStrings[9]}${commandPath.absolutePath}${shellStrings[20]}"
	}

	private fun generateShellScriptMac(item: LocalFeedItem, withLove: String): String {
		val applicationPackageType = item.feedItem.`package`.type
		val applicationDir = item.applicationDir
		// Dmg items take the binary named in the bundle's plist, Zip items resolve the command
		// under the install directory, and any other package type fails.
		val executablePath: String = when (applicationPackageType) {
			ApplicationPackageType.Dmg -> {
				check(applicationDir.exists() && applicationDir.absolutePath.endsWith(shellStrings[10])) { shellStrings[16] + applicationDir }
				PlistHelper.resolveExecutablePath(applicationDir)?.absolutePath ?: error(shellStrings[24] + applicationDir)
			}
			ApplicationPackageType.Zip -> {
				val command = item.feedItem.`package`.command
				// canonicalPath resolves symlinks and ".." segments before the existence check.
				getPathUnderRootDirectory(File(item.installDir), command).canonicalPath.also { script ->
					check(File(script).exists()) { shellStrings[26] + script + shellStrings[17] }
				}
			}
			else -> {
				error(shellStrings[22] + applicationPackageType)
			}
		}

		check(executablePath.isNotEmpty()) { shellStrings[8] + applicationDir }

		val launchKeyword = when {
			// Major versions with order 201000 or higher use the first launch form. For example,
			// 201000 takes the first branch and 200999 takes the second.
			item.feedItem.majorVersion.order >= 201000 -> shellStrings[12] + executablePath + shellStrings[2]
			else -> shellStrings[14] + executablePath + shellStrings[23]

		}

		return "${shellStrings[11]}$withLove${shellStrings[13]}$launchKeyword${shellStrings[18]}".trimMargin()
	}

	/**
	 * A one-character chunk is XORed with 0x2b once more before the shared decode step.
	 */
	private fun toChars(chunk: String): CharArray {
		val chars = chunk.toCharArray()
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 0x2b).toChar()
		}
		return chars
	}

	private fun decode(key: Int, chars: CharArray): String {
		for (index in chars.indices) {
			val mask = when (index % 7) {
				0 -> 92
				1 -> 118
				2 -> 60
				3 -> 126
				4 -> 35
				5 -> 41
				else -> 43
			}
			// Each character is XORed with the key combined with a mask that repeats every 7
			// positions. For example, index 8 uses 8 % 7 = 1, so the mask is 118.
			chars[index] = (chars[index].code xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}
}
