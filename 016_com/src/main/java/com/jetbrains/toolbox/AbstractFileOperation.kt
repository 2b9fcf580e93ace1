/*
 * Defines an abstract base for an operation on one file, which subclasses complete by implementing
 * the destination, path, completion and execution hooks. processRequest picks one of three routes
 * from the parsed arguments: dry-run, force, or the path requested in the app state. It then calls
 * the matching hooks. The path helpers wrap applyPath and log failures instead of throwing them.
 * copyFileAsUser launches a binary found under a given directory as the user, passing this
 * process's pid. All log texts and command arguments come from a companion string table that is
 * built once by XOR-decoding length-prefixed entries.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W8

/**
 * settings is shared with subclasses; file is read only by applyAbsolutePath.
 */
abstract class AbstractFileOperation(protected val settings: ArgumentParser, private val file: File) {

  abstract val path2: String

  abstract fun setDestination(destination: String)

  abstract fun prepare()

  abstract fun applyPath(path: String)

  abstract fun setCompleted(completed: Boolean)

  /**
   * By default, reporting a path just runs the same command checks as verifyPath.
   */
  open fun reportPath(path: String) {
    verifyPath(path)
  }

  abstract fun createTask(storage: Storage): FileBasedInstaller

  abstract fun execute()

  /**
   * When the help flag is set, setCompleted is skipped entirely and the enabled value is dropped.
   */
  open fun runIfEnabled(enabled: Boolean) {
    if (settings.hasHelp()) {
      return
    }
    setCompleted(enabled)
  }

  /**
   * Tries three fixed commands in order against the path and stops at the first that
   * InstallerFactory reports as succeeding; the path is logged only when all three fail.
   */
  open fun verifyPath(path: String) {
    for (command in listOf(strings[17], strings[18], strings[22])) {
      if (InstallerFactory.runCommandOn(command, path)) {
        return
      }
    }
    W8.i.d(strings[8] + path)
  }

  /**
   * Any Throwable from applyPath, errors included, is logged and swallowed, so callers never see a
   * failure.
   */
  fun applyAbsolutePath() {
    try {
      applyPath(file.absolutePath)
    } catch (e: Throwable) {
      W8.i.d(e, strings[27] + e.message)
    }

  }

  /**
   * The path is sanitized before applyPath, and a failure in either step is logged and swallowed.
   */
  fun setPathFromString(path: String) {
    try {
      val sanitized = FileUtils.sanitize(path)
      applyPath(sanitized)
    } catch (e: Throwable) {
      W8.i.d(e, strings[5] + e.message)
    }

  }

  /**
   * Dry-run is checked before force, so the dry-run route wins when both flags are set. The result
   * is true on the dry-run and force routes and when the requested path raises ToolboxException;
   * otherwise it is the quiet flag, and other exceptions from the last route propagate.
   */
  fun processRequest(app: AppContext): Boolean {
    return if (settings.hasDryRun()) {
      W8.i.b(strings[0])
      execute()
      verifyPath(strings[15])
      true
    } else if (settings.hasForce()) {
      // Only on Windows with a positive longValue does it log and pause, and only for 5 ms.
      if (settings.longValue > 0L && PlatformInfo.windows) {
        W8.i.b(strings[10])
        Thread.sleep(5L)
      }

      val value = settings.value
      W8.i.b(strings[16] + value + strings[12])

      try {
        setDestination(value)
      } catch (e: Throwable) {
        // A failed setDestination is logged and ResetFlagAction is sent to the app state; the
        // route still returns true.
        W8.i.d(strings[4] + e.message)
        app.updateState(ResetFlagAction)
      }

      true
    } else {
      try {
        setDestination(app.currentState.requestedPath)
      } catch (e: ToolboxException) {
        // Only ToolboxException is handled here: its message is logged as info and the request
        // counts as handled.
        W8.i.b(e.message)
        return true
      }

      settings.hasQuiet()
    }
  }

  /**
   * Unlike setPathFromString, this applies the requested path unsanitized and lets exceptions
   * propagate.
   */
  fun applyRequest(app: AppContext) {
    val requestedPath = app.currentState.requestedPath
    this.applyPath(requestedPath)
  }

  fun copyFileAsUser(dir: File, param: Boolean): Boolean {
    val baseDirName = PlatformInfo.baseDirectory.name
    val file = FileUtils.resolveChild(dir, baseDirName)
    W8.i.b("${strings[3]}$file")
    // Arguments are a fixed flag, this process's pid and a mode token chosen by param; the version
    // flag appends one more.
    val arguments = mutableListOf(strings[20], PlatformInfo.pid.toString(), if (param) strings[23] else strings[26])


    if (settings.hasVersion()) {
      arguments.add(strings[21])
    }

    try {
      ElevatedRunner.launchWithMode(file, arguments, dir, null, RunMode.RunAsUser)
    } catch (e: Throwable) {
      // A launch failure goes to ErrorUtils.throwWrapped with the combined message and the
      // original cause.
      ErrorUtils.throwWrapped("${strings[28]}${strings[1]}${e.message}", e)
    }

    W8.i.b("${strings[7]}$file")
    // No path in this method returns false.
    return true
  }

  companion object {
    // decoded string table
    private val strings = buildStrings()

    /**
     * Only one-character entries get an extra XOR with 70 before decodeString.
     */
    private fun prepareChars(`val`: String): CharArray {
      val chars = `val`.toCharArray()
      if (chars.size < 2) {
        chars[0] = chars[0].code.xor(70).toChar()
      }
      return chars
    }

    /**
     * Each char is XORed in place with num xor a constant chosen by index % 7. For example, with
     * key 51 at index 9, 9 % 7 = 2 selects 13, giving a mask of 51 xor 13 = 62. The result is
     * interned.
     */
    private fun decodeString(num: Int, chars: CharArray): String {
      var index = 0
      val size = chars.size
      while (index < size) {
        val currentChar = chars[index]
        val groupId = index % 7
        chars[index] = currentChar.code.xor(num xor when (groupId) {
                                              0 -> {
                                                20
                                              }
                                              1 -> {
                                                15
                                              }
                                              2 -> {
                                                13
                                              }
                                              3 -> {
                                                51
                                              }
                                              4 -> {
                                                14
                                              }
                                              5 -> {
                                                6
                                              }
                                              else -> {
                                                70
                                              }
                                            }).toChar()
        ++index
      }
      return String(chars).intern()
    }


    /**
     * Reads two blocks, each with its own key and first-entry length, and fills the 30 slots in
     * order.
     */
    private fun buildStrings(): Array<String> {
      val decoded = arrayOfNulls<String>(30)
      var count = 0
      var key = 51
      var encoded = ""
      var length = encoded.length
      var entryLength = 12
      var pos = -1
      var secondBlock = false

      while (true) {
        // Steps over the length char before each following entry, and from -1 to 0 at the start.
        pos++
        decoded[count++] = decodeString(key, prepareChars(encoded.substring(pos, pos + entryLength)))
        pos += entryLength
        if (pos < length) {
          // every following entry is prefixed with its length
          entryLength = encoded[pos].code
          continue
        }
        // When the first block is used up, switches to the second block with key 88 and first
        // length 14; the loop stops when the second block ends.
        if (secondBlock) {
          break
        }
        secondBlock = true
        encoded = ""
        length = encoded.length
        entryLength = 14
        pos = -1
        key = 88
      }

      // The cast assumes every slot was filled.
      @Suppress("UNCHECKED_CAST")
      return decoded as Array<String>
    }
  }
}
