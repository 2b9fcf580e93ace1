/*
 * Runs an external command through ProcessBuilder with stdin, stdout and stderr all piped. One
 * daemon thread feeds the given bytes to stdin, and two more pass decoded output lines to the
 * caller's callbacks. runProcess then waits, bounded by a positive timeout, and force-kills a
 * process that is still alive. It interrupts and joins the pump threads, and a nonzero exit code
 * goes to ErrorReporter2.fail. The shared workingDirectory field changes how the wait and the
 * thread shutdown behave.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.Charsets
import com.jetbrains.toolbox.ErrorReporter2
import org.tinylog.a.W7
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

object ProcessRunner {
	private var workingDirectory: String? = ""

	// Message texts are kept encoded and decoded once when the object is loaded
	@Suppress("UNCHECKED_CAST")
	private val strings: Array<String> = arrayOfNulls<String>(28).also { table ->
		val next = decodeChunk("", 7, 61, table, 0)
		// decodeChunk returns the next free slot, so the second chunk's entries follow the first
		// chunk's in the same 28-slot table.
		decodeChunk("", 52, 112, table, next)
	} as Array<String>

	/**
	 * getAndIncrement gives 42 to the first run and 43 to the next, unique even across concurrent
	 * calls.
	 */
	private val processCounter = AtomicLong(0x2a)

	private fun startThread(prefix: String, pumpName: String, runnable: () -> Unit): Thread =
		runnable.run {
			// Starts with zero permits, so acquire below blocks the caller until a permit is
			// released on this semaphore, which only SemaphoreReleaser is given.
			val semaphore = Semaphore(0)
			thread(
				start = true,
				isDaemon = true,
				name = "$prefix-$pumpName",
				block = SemaphoreReleaser(semaphore, runnable, prefix, pumpName)
			).apply thread@{
				try {
					semaphore.acquire()
				} catch (ex: InterruptedException) {
					W7.i.c(ex, "${strings[0x10]}$prefix${strings[0x0e]}${ex.message}")
					// Inside apply the receiver is the started thread, so this interrupts it, not
					// the caller.
					interrupt()
				}
			}
		}

	private fun startStreamThread(
		charset: Charset,
		prefix: String,
		streamDirection: String,
		process: Process,
		stream: (Process) -> InputStream?,
		linePump: (String?) -> Unit
	) = startThread(prefix, streamDirection, ProcessOutputPump(charset, linePump, stream, process))

	private fun createLineLogger(prefix: String, pumpName: String, linePump: (String?) -> Unit): (String?) -> Unit =
		LineLogger(prefix, pumpName, linePump)

	/*
	 * A non-positive timeout waits for the process without limit.
	 */
	fun runProcess(
		commandPath: File,
		commandArgs: List<String>,
		processWorkingDirectory: File?,
		stdinInput: ByteArray,
		envVars: Map<String, String?>,
		timeout: Long,
		stdoutBanana: (String?) -> Unit = StdOutGetter,
		stderrBanana: (String?) -> Unit = StdErrGetter
	): Unit = ProcessRunner.run boo@{
		// A null workingDirectory drops the early return after an unbounded wait and limits the
		// final interrupt and join to the first thread in the list, the stdin pump.
		val useTimeout = workingDirectory != null
		W7.i.b("${strings[0x13]}$commandPath${strings[0x05]}${commandArgs.joinToString("")}")

		val pb = ProcessBuilder()
		ShellEnvironment.buildEnvironment(pb, envVars)
		processWorkingDirectory?.let { pb.directory(it) }
		pb.redirectError(ProcessBuilder.Redirect.PIPE)
		pb.redirectInput(ProcessBuilder.Redirect.PIPE)
		pb.redirectOutput(ProcessBuilder.Redirect.PIPE)
		pb.redirectErrorStream(false)
		val processBuilder = pb.command(commandPath.path, *commandArgs.toTypedArray())

		val process: Process = try {
			processBuilder.start()
		} catch (e: Throwable) {
			W7.i.a(e, "${strings[0x03]}${commandPath}${strings[0x04]}${commandArgs.joinToString("")}${strings[0x14]}${e.message}")
			ErrorReporter2.fail("${strings[0x15]}${e.message}", e)
		}

		// Thread-name prefix from the command's file name plus the counter, so concurrent runs of
		// one command get distinct names.
		val pid = "[${commandPath.name}${strings[0x19]}${processCounter.getAndIncrement()}"
		val encoding = Charsets.instance.charset
		W7.i.a("${strings[0x10]}$pid${strings[0x0c]}${encoding}${strings[0x08]}")

		val stdinPump = startThread(pid, strings[0x09], StdinPump(process, stdinInput))
		val threads: List<Thread> = listOf(
			stdinPump,
			strings[0x0f].run {
				startStreamThread(encoding, pid, this, process, StdoutGetter, createLineLogger(pid, strings[0x01], stdoutBanana))
			},
			strings[0x1b].run {
				startStreamThread(encoding, pid, this, process, StderrGetter, createLineLogger(pid, strings[0x06], stderrBanana))
			}
		)

		val retCode = try {
			try {
				run waiting@{
					if (timeout <= 0L) {
						process.waitFor()
						if (useTimeout) {
							return@waiting
						}
					}
					// Also reached after an unbounded wait when workingDirectory is null; the
					// process has then ended, so this returns at once.
					if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
						W7.i.a(strings[0x0b])
					}
				}
			} catch (e: Throwable) {
				// Wait failures are only recorded, so the kill and exit-code steps still run.
				W7.i.c(e, strings[0x0d] + e.message)
			}

			if (process.isAlive) {
				// Waiting after destroyForcibly means the process has ended, so exitValue returns
				// a code instead of throwing IllegalThreadStateException.
				process.destroyForcibly().waitFor()
			}

			process.exitValue()
		} finally {
			// Interrupts the pumps before joining any, so no join waits on a thread not yet told
			// to stop.
			for (thread in threads) {
				thread.interrupt()
				if (!useTimeout) {
					break
				}
			}
			for (thread in threads) {
				thread.join()
				if (!useTimeout) {
					break
				}
			}
		}

		W7.i.a("${strings[0x10]}$pid${strings[0x0a]}$retCode")
		if (retCode != 0) {
			ErrorReporter2.fail("${strings[0x11]}$retCode")
		}

	}

	@JvmStatic
	fun setWorkingDirectory(directory: String?) {
		workingDirectory = directory
	}

	@JvmStatic
	fun getWorkingDirectory(): String? = workingDirectory

	// Each chunk holds length-prefixed entries; the first entry's length is given separately
	private fun decodeChunk(chunk: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
		var index = start
		var length = firstLength
		var offset = 0
		while (true) {
			// With firstLength 3 and a 6-character chunk whose fourth character has code 2,
			// entries come from offsets 0–3 and 4–6, and start + 2 is returned.
			table[index++] = decode(key, toChars(chunk.substring(offset, offset + length)))
			offset += length
			if (offset >= chunk.length) {
				return index
			}
			length = chunk[offset].code
			offset++
		}
	}

	private fun toChars(text: String): CharArray {
		val chars = text.toCharArray()
		if (chars.size < 2) {
			// An empty entry would throw here at chars[0].
			chars[0] = (chars[0].code xor 0x20).toChar()
		}
		return chars
	}

	private fun decode(key: Int, chars: CharArray): String {
		for (i in chars.indices) {
			val mask = when (i % 7) {
				0 -> 87
				1 -> 118
				2 -> 55
				3 -> 126
				4 -> 17
				5 -> 65
				else -> 32
			}
			// The mask depends on the position modulo 7, so one character decodes differently at
			// different positions.
			chars[i] = (chars[i].code xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}

}
