/*
 * Starts external programs, stops running processes, detects whether matching processes are
 * running, and prunes old files from the Toolbox directory. The run methods fix default input,
 * timeout and execution mode and pass the call on to ProcessRunner or ProcessLauncher. Stopping a
 * process waits for a grace period and may then kill the process through ProcessKiller and check
 * once more. Process detection works only on Mac, by scanning a command's output, or on Linux, by
 * walking per-process entries. All log and error text is read from the strings table, which is
 * filled when the object is first initialised.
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
import org.tinylog.a.W7

object ShellExecutor {
  // Encoded string table, decoded once when the object is initialised
  @Suppress("UNCHECKED_CAST")
  private val strings: Array<String> = run {
    // Fills all 51 slots in two passes, each with its own first chunk length and key. Each chunk
    // is decoded in turn, and while input remains, the character after a chunk gives the next
    // chunk's length.
    val constants = arrayOfNulls<String>(51)
    var i = 0
    var encoded = ""
    var encodedLength = encoded.length
    var chunkLength = 14
    var key = 59
    var position = -1
    var secondPart = false

    while (true) {
      position++
      constants[i++] = decryptString(key, toCharBuffer(encoded.substring(position, position + chunkLength)))
      position += chunkLength

      if (position < encodedLength) {
        // each following chunk is prefixed by its length
        chunkLength = encoded[position].code
        continue
      }

      // When the first pass runs out of input, the state is reset for the second pass; when the
      // second pass runs out, decoding stops.
      if (secondPart) break

      encoded = ""
      encodedLength = encoded.length
      chunkLength = 39
      key = 79
      position = -1
      secondPart = true
    }

    constants as Array<String>
  }

  fun runWithCallbacks(
    executable: File,
    arguments: List<String>,
    workingDirectory: File,
    stdoutCallback: (String) -> Unit,
    stderrCallback: (String) -> Unit,
    environmentVariables: Map<String, String> = emptyMap(),
  ) {
    // Passes an empty input array and -1L as the timeout, and sends both output streams to the
    // caller's callbacks.
    ProcessRunner.execute(
      executable,
      arguments,
      workingDirectory,
      ByteArray(0),
      environmentVariables,
      -1L,
      stdoutCallback,
      stderrCallback,
    )
  }

  /**
   * The default timeout is 20 * 60 * 1000 = 1,200,000, and no output callbacks are passed.
   */
  fun runWithTimeout(
    executable: File,
    arguments: List<String>,
    workingDirectory: File? = null,
    environmentVariables: Map<String, String> = emptyMap(),
    timeout: Long = 20 * 60 * 1000,
  ) {
    ProcessRunner.execute(
      executable,
      arguments,
      workingDirectory,
      ByteArray(0),
      environmentVariables,
      timeout,
    )
  }

  fun runWithMode(
    executable: File,
    arguments: List<String>,
    workingDirectory: File? = null,
    environmentVariables: Map<String, String> = emptyMap(),
    executionMode: ExecutionMode = ExecutionMode.RunAsUser,
  ) {
    ProcessLauncher.launch(
      executable,
      arguments,
      workingDirectory,
      environmentVariables,
      executionMode,
    )
  }

  /**
   * Waits up to gracePeriod ms for the process to exit. On timeout it either fails or, if
   * forceKill is set, kills the process and calls itself again. For example, with gracePeriod 5000
   * and a process that hangs, the process is killed after 5000 ms and the second call usually
   * finds it dead.
   */
  fun terminateProcess(
    processInstance: ProcessId,
    gracePeriod: Int,
    forceKill: Boolean,
  ) {
    val processHandle = ProcessHandle.of(processInstance.pid).orElse(null)

    if (processHandle == null) {
      W7.i.a("${strings[33]}${processInstance}${strings[34]}")
      return
    }

    if (!processHandle.isAlive) {
      W7.i.a("${strings[29]}${processInstance}${strings[12]}")
      return
    }

    try {
      // orTimeout completes with a TimeoutException, and join wraps that exception in a
      // CompletionException, which the catch block below tells apart from other failures.
      processHandle.onExit()
        .orTimeout(gracePeriod.toLong(), TimeUnit.MILLISECONDS)
        .join()

      W7.i.a("${strings[29]}${processInstance}${strings[8]}")
    } catch (ex: CompletionException) {
      if (ex.cause !is TimeoutException) {
        val errorMessage = "${strings[10]}${processInstance}${strings[0]}$ex"
        W7.i.a(ex, errorMessage)
        CompositeThrower.throwWrapped(errorMessage, ex)
      }

      W7.i.a("${strings[17]}${processInstance}${strings[26]}$gracePeriod${strings[27]}")

      if (!forceKill) {
        CompositeThrower.throwWrapped("${strings[3]}${processInstance.pid}${strings[47]}")
      }

      W7.i.a("${strings[22]}$processInstance")
      // Looks up the PID again, because the process may have exited since the first lookup;
      // ifPresent then skips the kill.
      ProcessHandle.of(processInstance.pid).ifPresent(ProcessKiller)
      // The second call uses a 10 ms grace period and forceKill = false, so recursion stops after
      // one level.
      terminateProcess(processInstance, 10, false)
    }
  }

  private fun runAndCheckResult(
    executable: File,
    arguments: List<String>,
    targetStrings: List<String>,
  ): Boolean {
    var found = false

    // Either stream can set found, because the same callback is passed for stdout and stderr.
    val processCallback: (String) -> Unit = { line ->
      if (targetStrings.any { line.contains(it) }) {
        found = true
      }
    }
    runWithCallbacks(executable, arguments, File(strings[5]), processCallback, processCallback)

    return found
  }

  fun isTargetRunning(targetStrings: List<String>): Boolean {
    if (!PlatformInfo2.isMac()) {
      return false
    }

    W7.i.a("${strings[6]}$targetStrings")

    // Runs a fixed executable with three fixed arguments and checks its output for any target
    // string.
    val isTargetRunning = runAndCheckResult(
      File(strings[46]),
      listOf(strings[18], strings[32], strings[20]),
      targetStrings
    )

    if (isTargetRunning) return true

    return false
  }

  fun findMatchingFile(targetStrings: List<String>): Boolean {
    if (!PlatformInfo2.isLinux()) {
      return false
    }

    W7.i.a("${strings[2]}$targetStrings")
    // If listFiles returns null, no entries are checked and the method returns false.
    File(strings[42]).listFiles()?.forEach { pidDir ->
      // Compare the resolved symlink target with each keyword
      val exeLink = File(pidDir.absoluteFile, strings[48])

      if (Files.isSymbolicLink(exeLink.toPath())) {
        val realExePath = exeLink.canonicalFile

        if (realExePath.exists()) {
          targetStrings.forEach { keyword ->
            if (realExePath.startsWith(keyword)) {
              W7.i.a("${strings[44]}${pidDir.name}${strings[4]}${realExePath}")
              return true
            }
          }
        }
      }

      // Search the NUL-separated file contents for each keyword
      val cmdlineFile = File(pidDir, strings[14])

      if (cmdlineFile.exists()) {
        val cmdline = (FileInputStream(cmdlineFile).readAllBytes() ?: ByteArray(0)).toString(Charsets.UTF_8)
          .replace('\u0000', ' ')

        for (targetString in targetStrings) {
          if (cmdline.contains(targetString)) {
            W7.i.a("${strings[29]}${pidDir.name}${strings[24]}${cmdline}")
            return true
          }
        }
      }
    }

    return false
  }

  fun cleanOldFiles() {
    try {
      (ToolboxDirectory.directory.listFiles() ?: emptyArray())
        .forEach { file ->
          if (file.name.startsWith(strings[9], ignoreCase = true) || file.name.startsWith(strings[15], ignoreCase = true)) {
            val lastModified = file.lastModified()
            val now = Instant.now().toEpochMilli()
            val diff = now - lastModified

            // 60 * 60 * 24 * 2 * 1000 = 172,800,000 ms, which is two days.
            if (diff > 60 * 60 * 24 * 2 * 1000L) {
              W7.i.a("${strings[39]}$file${strings[36]}")

              // A failed delete is only logged, and the loop goes on to the next file.
              if (!file.delete()) {
                W7.i.b("${strings[49]}$file${strings[37]}")
              }
            }
          }
        }
    } catch (ex: Throwable) {
      // Any Throwable, including one from listing the directory, is logged and then ignored.
      W7.i.c(ex, strings[23])
    }
  }

  private fun toCharBuffer(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      // A single-character chunk gets an extra XOR with 44 before decryption.
      chars[0] = (chars[0].code xor 44).toChar()
    }
    return chars
  }

  /**
   * XORs each character with key xor mask, where the mask repeats every 7 positions. For example,
   * index 8 gives 8 % 7 = 1, so the mask is 44, and with key 59 that gives 59 xor 44 = 23.
   */
  private fun decryptString(key: Int, buffer: CharArray): String {
    buffer.forEachIndexed { index, char ->
      val mask = when (index % 7) {
        0 -> 33
        1 -> 44
        2 -> 53
        3 -> 33
        4 -> 101
        5 -> 122
        else -> 44
      }

      buffer[index] = (char.code xor (key xor mask)).toChar()
    }

    return String(buffer).intern()
  }
}
