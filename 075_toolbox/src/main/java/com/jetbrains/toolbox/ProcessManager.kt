/*
 * Starts external processes through ProcessRunner or ProcessLauncher and waits for a process by
 * pid, forcing a kill after a timeout. It also checks running processes on macOS or Linux against
 * filter text and deletes aged files from the data directory. Log messages and fixed paths come
 * from a string table that decodeChunks, unmask and decode fill once, when the object initializes.
 * waitForExit calls itself at most once more, after a forced kill, and with retry turned off.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.process.ProcessLauncher
import com.jetbrains.toolbox.process.ProcessRunner
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.CompletionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.b.sU
import kotlin.h.vg
import kotlin.text.BT
import kotlin.text.StringsKt
import org.tinylog.a.W7

object ProcessManager {
	// XOR-encoded string table, stored as length-prefixed chunks
	private val strings: Array<String> = ArrayList<String>(51).apply {
		decodeChunks("", 16, 125, this)
		decodeChunks("", 14, 112, this)
	}.toTypedArray()

	fun execute(
		executable: File,
		arguments: List<String>,
		workingDir: File,
		stdoutSink: (String) -> Unit,
		stderrSink: (String) -> Unit,
		environment: Map<String, String> = emptyMap()
	) {
		// Passes an empty input byte array and a timeout of -1, and hands both sinks to
		// ProcessRunner.
		ProcessRunner.runProcess(
			executable,
			arguments,
			workingDir,
			ByteArray(0),
			environment,
			-1L,
			stdoutSink,
			stderrSink
		)
	}

	/**
	 * The default timeout is 20 × 60 × 1000 = 1,200,000 ms, or twenty minutes.
	 */
	fun executeWithTimeout(
		executable: File,
		arguments: List<String>,
		workingDir: File? = null,
		environment: Map<String, String> = emptyMap(),
		timeoutMs: Long = 20 * 60 * 1000L
	) {
		ProcessRunner.runProcess(
			executable,
			arguments,
			workingDir,
			ByteArray(0),
			environment,
			timeoutMs
		)
	}

	fun executeAsMode(
		executable: File,
		arguments: List<String>,
		workingDir: File? = null,
		environment: Map<String, String> = emptyMap(),
		runAsMode: ExecutionMode = ExecutionMode.RunAsUser
	) {
		ProcessLauncher.launch(executable, arguments, workingDir, environment, runAsMode)
	}

	fun waitForExit(
		info: ProcessInfo,
		timeoutMs: Int,
		allowRetry: Boolean
	) {
		// A missing handle or a dead process only logs and returns; neither is treated as an
		// error.
		val handleOpt = ProcessHandle.of(info.pid)
		if (!handleOpt.isPresent) {
			W7.i.a("${strings[17]}$info${strings[2]}")
			return
		}
		val handle = handleOpt.get()

		if (!handle.isAlive) {
			W7.i.a("${strings[22]}$info${strings[29]}")
			return
		}

		try {
			// orTimeout completes with a TimeoutException, which join wraps in a
			// CompletionException, so the cause is what gets checked.
			handle.onExit().orTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS).join()
			W7.i.a("${strings[24]}$info${strings[25]}")
		} catch (e: CompletionException) {
			if (e.cause is TimeoutException) {
				W7.i.a("${strings[38]}$info${strings[49]}$timeoutMs${strings[39]}")
				if (allowRetry) {
					// Kill forcibly, then wait briefly once more without retrying
					W7.i.a("${strings[0]}$info")
					// The pid is looked up again, so a process that exited meanwhile is skipped.
					// ProcessDestroyer blocks until exit, and the following 10 ms wait with
					// allowRetry false cannot recurse again.
					ProcessHandle.of(info.pid).ifPresent(ProcessDestroyer)
					waitForExit(info, 10, false)
				} else {
					wrapError("${strings[23]}${info.pid}${strings[46]}")
				}
			} else {
				val msg = "${strings[9]}$info${strings[37]}$e"
				W7.i.a(e, msg)
				wrapError(msg, e)
			}
		}
	}

	// Runs the command and reports whether any output line matches one of the filters
	private fun scanFilesFor(
		executable: File,
		arguments: List<String>,
		filters: List<String>
	): Boolean {
		var found = false
		// Both streams share this sink, so a match on either stdout or stderr sets the flag.
		val sink: (String) -> Unit = { line ->
			if (filters.any { filter -> line.contains(filter) }) {
				found = true
			}
		}
		execute(executable, arguments, File(strings[32]), sink, sink)
		return found
	}

	fun containsBlockedProcess(filterText: List<String>): Boolean {
		// On any other platform this returns false without starting a process.
		if (!Platform.isMac()) return false

		W7.i.a("${strings[18]}$filterText")

		if (scanFilesFor(File(strings[15]), sU.b(strings[10], strings[50], strings[48]), filterText)) {
			return true
		}
		return false
	}

	fun containsListedEntry(filterText: List<String>): Boolean {
		// On Linux it walks the entries of the directory at strings[21]. For each entry it checks
		// a resolved symlink child with vg.a, then a child file's text with contains. The first
		// match returns true, and a null listing returns false.
		if (!Platform.isLinux()) return false

		W7.i.a("${strings[28]}$filterText")

		File(strings[21]).listFiles()?.forEach { file ->
			val exePath = File(file.absoluteFile, strings[42])
			if (Files.isSymbolicLink(exePath.toPath())) {
				// canonicalFile follows the link, and only targets that exist are tested.
				val target = exePath.canonicalFile
				if (target.exists()) {
					for (filter in filterText) {
						if (vg.a(target, filter)) {
							W7.i.a("${strings[24]}${file.name}${strings[13]}$target")
							return true
						}
					}
				}
			}

			val cmdlineFile = File(file, strings[30])
			if (cmdlineFile.exists()) {
				// use closes the stream even when reading throws.
				val bytes = FileInputStream(cmdlineFile).use { it.readAllBytes() } ?: ByteArray(0)
				// Arguments are NUL-separated
				val content = bytes.toString(charset = BT.a).replace('\u0000', ' ')

				for (filter in filterText) {
					if (content.contains(filter)) {
						W7.i.a("${strings[24]}${file.name}${strings[16]}$content")
						return true
					}
				}
			}
		}

		return false
	}

	fun cleanupOldFiles() {
		try {
			val tempDir = DataDirectory.dataDir
			val files = tempDir.listFiles() ?: emptyArray()

			// Two days is 172,800,000 ms.
			val maxAgeMs = 2 * 24 * 60 * 60 * 1000L // 2 Days

			for (file in files) {
				if (StringsKt.c(file.name, strings[6], true) ||
					StringsKt.c(file.name, strings[27], true)
				) {
					// A negative age, meaning a timestamp in the future, keeps the file.
					// lastModified returns 0 when it cannot be read, which gives a large age.
					val age = Instant.now().toEpochMilli() - file.lastModified()

					if (age > maxAgeMs) {
						W7.i.a("${strings[34]}$file${strings[12]}")
						if (!file.delete()) {
							W7.i.b("${strings[40]}$file${strings[47]}")
						}
					}
				}
			}
		} catch (e: Throwable) {
			// Any Throwable ends the loop, so the remaining files stay until the next call.
			W7.i.c(e, strings[11])
		}
	}

	/**
	 * The first chunk's length is given. Each later chunk is preceded by one char whose code is
	 * its length. For example, with firstLength 3, chars 0 to 2 form chunk one, char 3 holds n,
	 * and chunk two spans chars 4 to 4+n.
	 */
	private fun decodeChunks(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
		var length = firstLength
		var start = 0
		while (true) {
			out.add(decode(key, unmask(data.substring(start, start + length))))
			start += length
			if (start >= data.length) return
			length = data[start].code
			start++
		}
	}

	private fun unmask(chunk: String): CharArray {
		val chars = chunk.toCharArray()
		// Only single-char chunks get this extra XOR with 0x30 before decode.
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 0x30).toChar()
		}
		return chars
	}

	private fun decode(key: Int, chars: CharArray): String {
		for (index in chars.indices) {
			// The salt cycles every seven positions, so index 8 uses the same salt as index 1.
			val salt = when (index % 7) {
				0 -> 61
				1 -> 115
				2 -> 111
				3 -> 100
				4 -> 53
				5 -> 76
				else -> 48
			}
			chars[index] = (chars[index].code xor (key xor salt)).toChar()
		}
		// intern makes identical decoded strings share one instance.
		return String(chars).intern()
	}
}
