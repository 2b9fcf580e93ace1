/*
 * Writes a desktop launcher file and registers it with the desktop menu. install copies a bundled
 * resource to the store's desktop file path and makes sure the config directory exists. It then
 * calls setUpEnvironment, which builds entry and action maps, writes the file through
 * Launcher.store and runs an external menu tool. Finally it asks the store to refresh the entry.
 * All text used here comes from the strings table, built once when the object initializes.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import org.tinylog.kotlin.Logger

object StartupHelper {

  // The encoded data is a sequence of length-prefixed chunks, each decoded into one entry.
  private val strings: Array<String> = run {
    // Indices 0 to 43 are read below, and the cast at the end treats every slot as filled.
    val result = arrayOfNulls<String>(44)
    var count = 0
    var data = ""
    var key = 73
    var chunkLength = '+'.code
    var index = -1
    var secondPart = false
    while (true) {
      index++
      result[count++] = decode(key, toChars(data.substring(index, index + chunkLength)))
      index += chunkLength
      if (index < data.length) {
        chunkLength = data[index].code
      } else if (!secondPart) {
        secondPart = true
        data = ""
        key = 15
        chunkLength = 2
        index = -1
      } else {
        break
      }
    }
    @Suppress("UNCHECKED_CAST")
    result as Array<String>
  }

  fun setUpEnvironment(dir: File, minimized: Boolean) {

    val launcherPath = File(dir, strings[21]).absolutePath

    // A set environment variable replaces the updates directory, and the minimized flag only
    // chooses which suffix is appended.
    val binDir = (System.getenv(strings[29]) ?: AppContext.instance.updatesDir.absolutePath) + if (minimized) {
      strings[11]
    } else {
      strings[41]
    }

    val content = FileUtils.resolveFile(AppContext.instance.dataDir, strings[37]).absolutePath
    val parameters = mapOf(
        strings[13] to content,
        strings[32] to binDir,
        strings[9] to strings[12],
        strings[30] to strings[10],
        strings[4] to strings[16],
        strings[15] to strings[19],
        strings[31] to strings[23],
        strings[7] to strings[1],
        strings[6] to strings[33],
        strings[27] to strings[26]
    )

    Launcher.store.writeDesktopFile(
        desktopFilePath = launcherPath,
        desktopEntryParams = parameters,
        desktopActions = mapOf(
            strings[43] to strings[28],
            strings[22] to strings[24],
            strings[35] to strings[42],
            strings[14] to strings[39]
        )
    )

    Logger.info(strings[17] + launcherPath)
    Logger.info(strings[34])
    try {
      val xdgMenu = AppContext.instance.findExecutable(strings[40])
      if (xdgMenu != null) {
        ProcessRunner.executeWithTimeout(
            cmd = xdgMenu,
            args = listOf(strings[3], strings[25], strings[38]),
        )
      } else {
        ErrorReporter.throwWithCause(strings[20])
      }
    } catch (t: Throwable) {
      Logger.error(t, strings[0])
    }
  }

  fun install() {
    val launcher = File(Launcher.store.desktopFilePath)
    try {
      this.javaClass.getResourceAsStream(strings[36])
          .use { input ->
            FileOutputStream(launcher).use { output ->
              input.copyTo(output)
            }
          }
    } catch (t: Throwable) {
      Logger.error(t, strings[8])
    }

    val dir = AppContext.instance.configDir
    if (!dir.exists()) {
      dir.mkdirs()
    }
    setUpEnvironment(dir, false)
    Launcher.store.refreshDesktopEntry()
  }

  private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Only one-character chunks get an extra xor with 0x77 before decoding.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x77).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // The mask cycles every seven positions and is combined with the key, so with key 73
      // position 0 xors by 73 xor 74 = 3.
      val mask = when (i % 7) {
        0 -> 74
        1 -> 82
        2 -> 80
        3 -> 77
        4 -> 45
        5 -> 36
        else -> 119
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
