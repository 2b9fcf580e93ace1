/*
 * Starts an executable and logs each step through the shared message table. An administrator
 * launch, which has to be on Windows, goes through ExecutableInspector.openFile. Any other launch
 * goes through ProcessBuilder, with the environment from ProcessEnvBuilder. Its output and errors
 * go to files in the data directory named after a timestamp, and its input is closed at once. The
 * launcher then polls the child for about five seconds, until it shows a window on Windows or
 * stops counting as alive.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.DataDirLocator
import com.jetbrains.toolbox.ErrorReporter
import com.jetbrains.toolbox.ExecutableInspector
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.OperatingSystem
import com.jetbrains.toolbox.ProcessHelper
import com.jetbrains.toolbox.RunAsMode
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import org.tinylog.b.VX

class ProcessLauncher private constructor() {
	/**
	 * Counts the process as alive when terminateProcess returns normally, and as not alive when it
	 * throws anything.
	 */
	private fun isProcessAlive(pid: Long): Boolean {
		return try {
			ProcessHelper.terminateProcess(BuildNumber(pid), 1, false)
			true
		}
		catch (error: Throwable) {
			false
		}
	}

	fun launch(path: File, arguments: List<String>, workingDir: File?, additionalEnvironment: Map<String, String>, runAs: RunAsMode) {
		// Read once per launch; when it is null, the polling loop below stops after its first
		// sleep.
		val sharedString = ProcessRunner.getSharedString()
		VX.j.b(strings[21] + path + strings[10] + arguments.joinToString(""))
		if (runAs == RunAsMode.RunAsAdministrator) {
			if (!OperatingSystem.isWindows()) {
				ErrorReporter.fail(strings[0])
			}
			VX.j.a(strings[16] + path + " " + arguments + strings[7] + workingDir)
			// With no working directory given, the executable's parent directory is used.
			val executor = workingDir ?: path.parentFile
			ExecutableInspector.openFile(path, arguments, executor)
		} else {
			val builder = ProcessBuilder()
			ProcessEnvBuilder.buildEnvironment(builder, additionalEnvironment)
			builder.command(path.path, *arguments.toTypedArray())
			builder.directory(workingDir)
			val processName = path.parentFile.name ?: strings[11]
			// The timestamp is a four-digit year, two-digit month and day, a dash, then two-digit
			// hour, minute and second; a launch at 9:05:07 ends in -090507.
			val formatter = DateTimeFormatterBuilder().appendValue(ChronoField.YEAR, 4).appendValue(
					ChronoField.MONTH_OF_YEAR, 2).appendValue(ChronoField.DAY_OF_MONTH,
					                                          2).appendLiteral('-').appendValue(
					ChronoField.HOUR_OF_DAY, 2).appendValue(ChronoField.MINUTE_OF_HOUR,
					                                        2).appendValue(
					ChronoField.SECOND_OF_MINUTE, 2).toFormatter()
			val logDirFormat = formatter.format(LocalDateTime.now())
			val dataDir = DataDirLocator.getDataDir().also { it.mkdirs() }
			val tempLogFilePrefix = FileUtils.resolveChild(dataDir, "${processName}-$logDirFormat-")
			val standardOutput = File(tempLogFilePrefix.path + strings[23])
			val standardError = File(tempLogFilePrefix.path + strings[27])
			builder.redirectOutput(standardOutput)
			builder.redirectError(standardError)
			builder.redirectInput(ProcessBuilder.Redirect.PIPE)
			val launchedProcess = try {
				builder.start()
			}
			catch (processStartError: Throwable) {
				VX.j.d(processStartError,
				       strings[4] + path + strings[20] + arguments + strings[1] + processStartError.message)
				ErrorReporter.fail(strings[24])
			}
			launchedProcess.outputStream.close()
			val pid = launchedProcess.pid()
			VX.j.b(strings[17] + path + strings[22] + arguments + strings[19] + pid)
			// Poll for up to 5 seconds until the process shows a window or exits
			var alive = true
			var timeout = 5000L
			var checkInterval = 100L
			// The check includes zero, so a child that stays alive is checked 51 times: at 5000,
			// 4900 and so on down to 0, which is about 5.1 seconds of sleep.
			while (timeout >= 0L) {
				if (OperatingSystem.isWindows() && ExecutableInspector.hasVisibleWindow(pid)) {
					alive = false
					VX.j.a(strings[3] + pid)
					break
				}
				alive = isProcessAlive(pid)
				if (alive) {
					Thread.sleep(checkInterval)
					timeout -= checkInterval
					if (sharedString == null) break
				} else {
					VX.j.c(strings[14] + timeout + strings[15] + pid)
					break
				}
			}
			// This also logs when the loop stopped early on a null sharedString while the child
			// was alive.
			if (OperatingSystem.isWindows() && alive) VX.j.c(strings[2] + timeout + strings[26] + pid)
		}
	}

	companion object {
		/**
		 * The constructor is private, so code outside the class gets the launcher only through
		 * this instance.
		 */
		val instance = ProcessLauncher()

		// Message table decoded from two scrambled blobs
		private val strings: Array<String> = Array(28) { "" }.also { table ->
			val next = decodeBlob(table, 0, "", 55, 17)
			// Filling starts at the index after the first blob's chunks, so the two blobs fill
			// consecutive slots.
			decodeBlob(table, next, "", 11, 121)
		}

		// Splits a blob into length-prefixed chunks (the first length is given separately),
		// decodes each chunk into the table and returns the next free index
		private fun decodeBlob(table: Array<String>, start: Int, blob: String, firstLength: Int, key: Int): Int {
			var index = start
			var offset = -1
			var length = firstLength
			// offset starts at -1, so the first increment lands on 0. After that, each increment
			// skips the length character. With firstLength 3, for example, chunk one is 0..2,
			// character 3 gives the next length L, and the next chunk is 4 to 4+L.
			while (true) {
				offset++
				table[index++] = decode(key, flipSingle(blob.substring(offset, offset + length)))
				offset += length
				if (offset >= blob.length) return index
				length = blob[offset].code
			}
		}

		private fun flipSingle(s: String): CharArray {
			val chars = s.toCharArray()
			// Only one-character chunks get this extra xor before decode.
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x6c).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (i in chars.indices) {
				// The mask repeats every seven characters; for index 8, 8 % 7 is 1, so the mask is
				// 40.
				val mask = when (i % 7) {
					0 -> 112
					1 -> 40
					2 -> 95
					3 -> 115
					4 -> 105
					5 -> 88
					else -> 108
				}
				chars[i] = (chars[i].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
}
