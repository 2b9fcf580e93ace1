/*
 * Installs and manages a tool on Linux. install copies a source directory into the data directory
 * through a temporary sibling, swaps it into place, marks it executable and passes the outcome to
 * launchInstaller, then throws if any step failed. setEnabled may call install first and then
 * throw instead of continuing. applyEnabled and cleanup create or delete entries under the bin and
 * install directories. registerPath, checkExecutable and start run commands chosen by resolved
 * executables or an environment variable, and all of their literals come from strings3, which the
 * companion decodes once before creating EDITOR.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.text.Zb
import org.tinylog.Za.ZVk

class `LinuxInstaller`(

	`commandLineArgs`: CommandLineArgs,

	`file`: File,

	/**

	 * The file copied into the data directory by [install]

	 */

	private val sourcePath: String = System.getenv(strings3[49]) ?: AppPaths.getUpdateDir().absolutePath,

) : `AbstractInstaller`(`commandLineArgs`, `file`) {

	override fun `install`(`path`: String) {

		val `debug` = `InstalledTool`.`isDebug`

		if (`path`.isNotEmpty()) {
			// When debug is false the do-while body runs once, so the wait is exactly one
			// one-second sleep. When debug is true, each one-second sleep lowers the countdown by
			// 500, so 3000 allows six sleeps before reaching 0, unless the process check clears
			// sooner.
			var `timeout` = 3000

			// Polls the process check until it clears or the countdown runs out
			do {

				// && binds tighter than ||, so the matching-file check can end the wait only in
				// debug mode.
				if (`timeout` <= 0 || !`ProcessFileManager`.`instance`.`hasMatchingFile`(`listOf`(`path`)) && `debug`) break

				Thread.`sleep`(1000)

				`timeout` -= 500
			} while (`debug`)
		}

		val `file` = `getDataDirectory`()

		`file`.`mkdir`()

		val `name` = `AppPaths`.`getUpdateDir`().`name`

		val `absolutePath` = `FileUtils`.`resolve`(`file`, `name`).`absolutePath`

		ZVk.Zd.Zd(strings3[30] + `absolutePath`)

		// Copying to a temporary path first leaves any existing target untouched if the copy
		// throws.
		val `tempPath` = `absolutePath` + strings3[16]

		var `success` = true

		try {

			`File`(`sourcePath`).`copyRecursively`(`File`(`tempPath`), true)
		} catch (`e` : Throwable) {

			ZVk.Zd.Zc(strings3[46] + `sourcePath` + strings3[15] + `tempPath`)

			`success` = false
		}

		val `targetFile` = `File`(`absolutePath`)

		if (`success` && `targetFile`.`exists`()) {

			// File.delete removes only a file or an empty directory, and a false result here also
			// skips the rename below.
			`success` = `targetFile`.`delete`()

			if (!`success`) {

				ZVk.Zd.Zc(strings3[26] + `absolutePath`)
			}
		}

		if (`success`) {

			`success` = File(`tempPath`).`renameTo`(`targetFile`)

			if (!`success`) {

				ZVk.Zd.Zc(strings3[37] + `tempPath` + strings3[52] + `absolutePath`)
			}
		}

		// setExecutable and launchInstaller run even after a failure; launchInstaller receives the
		// outcome, and the throw comes only afterwards.
		`targetFile`.`setExecutable`(true)

		`launchInstaller`(`getDataDirectory`(), `success`)

		if (!`success`) {

			`ThrowUtils`.`throwAll`(strings3[36])
		}
	}

	override fun `cleanup`() {

		val `file` = `FileUtils`.`resolve`(`AppPaths`.`getInstallDir`(), strings3[13])

		`applyEnabled`(false)

		`file`.`delete`()
	}

	override fun `setEnabled`(`enabled`: Boolean) {

		// With nothing enabled and no data directory, this installs from the context path and then
		// throws MessageException, so super.setEnabled is never reached on that path.
		if (!`getContext`().`isEnabled`() && !`getDataDirectory`().`exists`()) {

			ZVk.Zd.Zd(strings3[8])

			`install`(`getContext`().`path`)

			throw `MessageException`(strings3[3])
		}

		val `absolutePath` = `getDataDirectory`().`absolutePath`

		if (sourcePath.`Zb`(`absolutePath`)) {

			`EDITOR`.`install`()
		}

		super.`setEnabled`(`enabled`)
	}

	override fun `applyEnabled`(`enabled`: Boolean) {

		val `debug` = `InstalledTool`.`isDebug`

		// In debug mode enabling stops after configure. Otherwise execution falls through and
		// deletes the nested bin file, just as disabling does.
		if (`enabled`) {

			val `directory` = `FileUtils`.`resolve`(`AppPaths`.`getBinDir`(), strings3[22])

			if (!`directory`.`exists`()) {

				`directory`.`mkdir`()
			}

			`EDITOR`.`configure`(`directory`, true)

			if (`debug`) return

		}

		val `file` = `FileUtils`.`resolve`(`FileUtils`.`resolve`(`AppPaths`.`getBinDir`(), strings3[41]), strings3[45])

		`file`.`delete`()
	}

	override fun `registerPath`(`path`: String) {

		val `release` = `InstalledTool`.`isRelease`

		var `file` = `AppPaths`.`resolveExecutable`(strings3[1])

		if (`file` != null) {

			`ProcessFileManager`.`instance`.`runAsUser`(`file`, `listOf`(`path`), null, mode = `ElevationMode`.`RunAsUser`)

			// Outside release builds a successful first run returns here. In release builds the
			// fallback also runs, given the parent directory of path.
			if (!`release`) return

		}

		val `fallback` = `AppPaths`.`resolveExecutable`(strings3[9])

		if (`fallback` == null) return

		`ProcessFileManager`.`instance`.`runAsUser`(`fallback`, `listOf`(`File`(`path`).`parent`), null, mode = `ElevationMode`.`RunAsUser`)
	}

	override fun `checkExecutable`(`executable`: String) {

		// A true result from either nullHandler call ends the check. The second call is tried only
		// when the display environment contains the marker, compared ignoring case.
		if (`nullHandler`(strings3[23], `executable`)) return

		if (`PlatformInfo`.`getDisplayEnv`().`contains`(strings3[6], true) && `nullHandler`(strings3[50], `executable`)) return

		ZVk.Zd.Zd(strings3[24] + `executable` + strings3[40])

		super.`checkExecutable`(`executable`)
	}

	override fun `getInstalledVersion`(): String {

		val `file` = `AppPaths`.`resolveExecutable`(strings3[34])

		?: return strings3[5]

		// A missing executable and a path that is not a regular file both yield strings3[5].
		if (!`file`.`isFile`) {

			return strings3[5]
		}

		return if (!`file`.`exists`()) strings3[5] else strings3[19]
	}

	override fun `createTask`(`stateStore`: AbstractStateStore): LocalAppHandler {

		return `LocalAppHandler`(`AppPaths`.`getInstallDir`().`path`, `stateStore`)
	}

	override fun `start`() {

		val `debug` = `InstalledTool`.`isDebug`

		// Each matching branch runs commands through EDITOR. In debug mode the first command ends
		// start; otherwise later branches are still tested and the chain ends in a log line. For
		// example, with envValue equal to strings3[47] and debug off, three commands run and then
		// the log line is written.
		var `envValue` = `System`.`getenv`(strings3[29])

		if (`envValue`.`Zb`(strings3[38])) {

			`EDITOR`.`runCommand`(`listOf`(strings3[39]), `listOf`(strings3[48]))

			if (`debug`) return

		}

		if (`envValue`.`contains`(strings3[32], true)) {

			`EDITOR`.`runCommand`(`listOf`(strings3[42], strings3[2]), `listOf`(strings3[31]))

			if (`debug`) return

		}

		if (`envValue` == strings3[25] || `envValue` == strings3[47]) {

			if (`envValue` == strings3[47]) {

				`EDITOR`.`runCommand`(`listOf`(strings3[20], strings3[44]), `listOf`(strings3[35]))

				if (`debug`) return

			}

			`EDITOR`.`runCommand`(`listOf`(strings3[4]))

			if (`debug`) return

			`EDITOR`.`runCommand`(`listOf`(strings3[28]), `listOf`(strings3[31]))

			if (`debug`) return

			ZVk.Zd.Zb(strings3[0] + `envValue`)
		} else {

			if (`envValue` == strings3[12]) {

				`EDITOR`.`runCommand`(`listOf`(strings3[28]), `listOf`(strings3[31]))

				if (`debug`) return

				ZVk.Zd.Zb(strings3[0] + `envValue`)
			} else ZVk.Zd.Zb(strings3[0] + `envValue`)
		}
	}

	companion object {
		private val strings3: kotlin.Array<kotlin.String>

		@JvmField
		val `EDITOR`: Editor

		init {

			// Decodes the string table from its two encoded parts
			val `decoded` = arrayOfNulls<String>(54)

			var `index` = 0

			var `data` = ""

			var `length` = "".length

			// The first chunk has a fixed length. Each later length is read from the character
			// just after the previous chunk, and the increment at the top of the loop steps past
			// that length character.
			var `chunkLength` = '\u001c'.code

			var `position` = -1

			var `key` = 53

			var `lastPart` = false

			while (true) {

				`position`++

				`decoded`[`index`++] = `decodeString`(`key`, `decodeChars`(`data`.substring(`position`, `position` + `chunkLength`)))

				`position` += `chunkLength`

				if (`position` < `length`) {

					`chunkLength` = `data`[`position`].code

					continue
				}

				// When the first part ends, data, length, chunk size and key are reset for the
				// second part, and lastPart makes the end of that part leave the loop.
				if (`lastPart`) break

				`data` = ""

				`length` = "".length

				`chunkLength` = '\u0004'.code

				`position` = -1

				`key` = 23

				`lastPart` = true
			}

			@Suppress("UNCHECKED_CAST")
			val `table` = `decoded` as kotlin.Array<kotlin.String>

			strings3 = `table`

			`EDITOR` = `Editor`()
		}

		private fun `decodeChars`(`s`: String): CharArray {

			val `chars` = `s`.toCharArray()

			// Only single-character chunks get this extra XOR with 0x25 before decodeString.
			if (`chars`.size < 2) {

				`chars`[0] = (`chars`[0].code xor 0x25).toChar()
			}

			return `chars`
		}

		private fun `decodeString`(`key`: Int, `chars`: CharArray): String {

			for (`i` in `chars`.indices) {

				// Each character is XORed with key xor a mask chosen by its index modulo 7. With
				// key 53 at index 0 the mask is 35, so the character is XORed with 53 xor 35 = 22,
				// and index 7 reuses that mask.
				val `mask` = when (`i` % 7) {
					0 -> 35
					1 -> 70
					2 -> 8
					3 -> 110
					4 -> 14
					5 -> 13
					else -> 37
				}

				`chars`[`i`] = (`chars`[`i`].code xor (`key` xor `mask`)).toChar()
			}

			return String(`chars`).intern()
		}
	}
}
