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
import org.tinylog.kotlin.Logger

/**
 * These are some utilities for dealing with processes
 */
object ProcessTools {
  // masked message and path texts, restored when the object is loaded
  private val strings: Array<String> = decodeStrings()

  /**
   * Runs a process with the given elevation mode
   * @param path path to command
   * @param workingDir the working directory to run from
   * @param arguments command line arguments
   * @param additionalEnvironment environment variables to set when launching
   * @param runAs the mode of execution
   */
  fun execute(
    path: File,
    arguments: List<String>,
    workingDir: File? = null,
    additionalEnvironment: Map<String, String> = mapOf(),
    runAs: ElevationMode = ElevationMode.RunAsUser,
  ) {
    ProcessLauncher.instance.launch(path, arguments, workingDir, additionalEnvironment, runAs)
  }

  /**
   * Waits for the process to exit and, if [killOnTimeout] is set, kills it after the timeout
   */
  fun killProcess(pid: LongValue, timeoutInMs: Int, killOnTimeout: Boolean) {
    val processHandle = ProcessHandle.of(pid.value).orElse(null) ?: run {
      Logger.a("${strings[50]}$pid${strings[46]}")
      return
    }

    if (!processHandle.isAlive) {
      Logger.a("${strings[34]}$pid${strings[6]}")
      return
    }

    try {
      processHandle.onExit()
        .orTimeout(timeoutInMs.toLong(), TimeUnit.MILLISECONDS)
        .join()
      Logger.a("${strings[27]}$pid${strings[24]}")
    } catch (ex: CompletionException) {
      when (ex.cause) {
        is TimeoutException -> {
          Logger.a("${strings[9]}$pid${strings[4]}$timeoutInMs${strings[42]}")
          if (killOnTimeout) {
            Logger.a("${strings[48]}$pid")
            ProcessHandle.of(pid.value).ifPresent { it.destroyForcibly() }
            killProcess(pid, 10, false)
          } else {
            ErrorReporter.report("${strings[11]}${pid.value}${strings[23]}")
          }
        }
        else -> {
          val errorMessage = "${strings[5]}$pid${strings[32]}$ex"
          Logger.a(ex, errorMessage)
          ErrorReporter.report(errorMessage, ex)
        }
      }
    }
  }

  private fun runSilently(
    command: File,
    args: List<String>,
    paths: List<String>
  ): Boolean {
    var found = false
    val onLine: (String) -> Unit = { line ->
      if (paths.any { line.contains(it) }) {
        found = true
      }
    }
    execute(command, args, File(strings[41]), onLine, onLine)
    return found
  }

  /**
   * Runs a system command on macOS and checks whether its output mentions one of the provided paths
   */
  fun canRunPaths(paths: List<String>): Boolean {
    if (!SystemInfo.isMac)
      return false
    Logger.a("${strings[30]}$paths")

    return runSilently(
      File(strings[1]),
      args = listOf(strings[49], strings[43], strings[35]),
      paths
    )
  }

  /**
   * Checks whether at least one of the provided paths is referenced by an entry of a system directory
   */
  fun findPathInDirectories(paths: List<String>): Boolean {
    if (!SystemInfo.isLinux) return false
    Logger.a("${strings[19]}$paths")
    File(strings[47]).listFiles()?.forEach {
      //an entry may contain a symbolic link;
      //the file it points to is compared against the provided paths
      val interoperatorLink = File(it.absoluteFile, strings[20])
      if (Files.isSymbolicLink(interoperatorLink.toPath())) {
        val interoperator = interoperatorLink.canonicalFile
        if (interoperator.exists()) {
          for (path in paths) {
            if (interoperator.startsWith(path)) {
              Logger.a("${strings[27]}${it.name}${strings[18]}$interoperator")
              return true
            }
          }
        }
      }

      //an entry may also contain a file whose text, with NUL characters turned into spaces,
      //is searched for the provided paths
      val interpreter = File(it, strings[21])
      if (interpreter.exists()) {
        val interpreterText = (FileInputStream(interpreter).readAllBytes() ?: ByteArray(0))
          .toString(Charsets.UTF_8).replace('\u0000', ' ')
        for (path in paths) {
          if (interpreterText.contains(path)) {
            Logger.a("${strings[27]}${it.name}${strings[39]}$interpreterText")
            return true
          }
        }
      }
    }

    return false
  }

  /**
   * Cleans up old temporary files
   */
  fun cleanupOldFiles() = try {
    AppEnvironment.tempDir().listFiles().orEmpty()
      .forEach {
        if (it.name.startsWith(strings[31], ignoreCase = true) ||
          it.name.startsWith(strings[40], ignoreCase = true)
        ) {
          val fileAge = Instant.now().toEpochMilli() - it.lastModified()
          if (fileAge > (24 * 60 * 60 * 2 * 1000L)) {
            Logger.a("${strings[3]}$it${strings[13]}")
            if (!it.delete()) {
              Logger.info("${strings[17]}$it${strings[22]}")
            }
          }
        }
      }
  } catch (ex: Throwable) {
    Logger.c(ex, strings[0])
  }

  /**
   * Runs the command at [path], limited to [timeout] milliseconds
   */
  fun executeWithTimeout(
    path: File,
    arguments: List<String>,
    workingDir: File? = null,
    additionalEnvironment: Map<String, String> = mapOf(),
    timeout: Long = 1200000L,
  ) {
    ProcessRunner.execute(path, arguments, workingDir, ByteArray(0), additionalEnvironment, timeout)
  }

  fun execute(
    command: File,
    args: List<String>,
    workingDir: File,
    onError: (String) -> Unit,
    onOutput: (String) -> Unit,
    additionalEnvironment: Map<String, String> = mapOf()
  ) {
    ProcessRunner.execute(command, args, workingDir, ByteArray(0), additionalEnvironment, -1L, onError, onOutput)
  }

  // the texts are stored in two masked blocks, each made of length-prefixed chunks
  private fun decodeStrings(): Array<String> {
    val result = Array(51) { "" }
    val count = decodeBlock(result, 0, "", 32, 12)
    decodeBlock(result, count, "", 5, 63)
    return result
  }

  private fun decodeBlock(target: Array<String>, start: Int, source: String, firstLength: Int, seed: Int): Int {
    var count = start
    var chunkLength = firstLength
    var position = -1
    while (true) {
      position++
      target[count++] = unmask(seed, flip(source.substring(position, position + chunkLength)))
      position += chunkLength
      if (position >= source.length) return count
      chunkLength = source[position].code
    }
  }

  private fun flip(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x49).toChar()
    }
    return chars
  }

  private fun unmask(seed: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val key = when (index % 7) {
        0 -> 63
        1 -> 46
        2 -> 112
        3 -> 36
        4 -> 110
        5 -> 6
        else -> 73
      }
      chars[index] = (chars[index].code xor (seed xor key)).toChar()
    }
    return String(chars).intern()
  }
}
