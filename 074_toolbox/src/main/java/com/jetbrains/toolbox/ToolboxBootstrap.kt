/*
 * Copies a bundled resource into the file at the events channel's resource path, makes sure the
 * bin directory exists, then writes an ini file of environment and directory settings and runs a
 * located executable under a timeout. setUpEnvironment does the ini and executable work, and
 * bootstrap calls finish() on the channel only after it returns. Every literal comes from a
 * 44-entry table that the companion object builds once with XOR decoding. Failures in the resource
 * copy and in the executable run are logged rather than rethrown, so bootstrap always goes on to
 * the next step.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream
import kotlin.b.p5
import kotlin.b.qq
import org.tinylog.kotlin.Logger

class ToolboxBootstrap private constructor() {

  @Suppress("SSBasedInspection")
  fun bootstrap() {
    File(
      DesktopEntryChannel.events.resourcePath()).apply {
        try {
          this@ToolboxBootstrap::class.java.getResourceAsStream(decodedStrings[13]).use { input ->
            FileOutputStream(this).use { output ->
              input.copyTo(output)
            }
          }
        }
        catch (t : Throwable) {
          Logger.error(t, decodedStrings[23])
        }
      }

    val binDir = AppHolder.binDir
    if (!binDir.exists()) {
      binDir.mkdirs()
    }
    setUpEnvironment(binDir, false)

    DesktopEntryChannel.events.finish()
  }

  fun setUpEnvironment(dir: File, minimized: Boolean) {
    val newPath = File(dir, decodedStrings[17]).absolutePath
    // When the variable is unset, the app directory stands in for it; minimized picks which suffix
    // is appended, and bootstrap always passes false.
    val oldPATH = (System.getenv(decodedStrings[32]) ?: AppHolder.appDir.absolutePath) + if (minimized) decodedStrings[0] else decodedStrings[25]

    val logsDir = AppHolder.logDir.resolveChild(decodedStrings[40]).absolutePath

    val env =
      qq.b(
        decodedStrings[28] to logsDir,
        decodedStrings[34] to oldPATH,
        decodedStrings[9] to decodedStrings[43],
        decodedStrings[3] to decodedStrings[19],
        decodedStrings[42] to decodedStrings[2],
        decodedStrings[38] to decodedStrings[41],
        decodedStrings[24] to decodedStrings[10],
        decodedStrings[20] to decodedStrings[26],
        decodedStrings[4] to decodedStrings[39],
        decodedStrings[12] to decodedStrings[21])

    val dirsAndFiles =
      qq.a(
        decodedStrings[37] to decodedStrings[7],
        decodedStrings[22] to decodedStrings[36],
        decodedStrings[14] to decodedStrings[1],
        decodedStrings[29] to decodedStrings[18])
    // The first list of pairs is handed over as the environment and the second as the directory
    // and file entries.
    DesktopEntryChannel.events.writeIniFile(
      newPath,
      env,
      dirsAndFiles)

    Logger.info(decodedStrings[16] + newPath)

    Logger.info(decodedStrings[27])
    try {
      val cli = AppHolder.findExecutable(decodedStrings[30])
      // The missing-executable case runs inside the try, so anything throwWrapped raises is logged
      // by the catch below instead of escaping.
      if (cli == null) {
        throwWrapped(decodedStrings[5])
      }
      else {
        ScriptRunner.executeWithTimeout(
          cli,
          p5.b(
            decodedStrings[11],
            decodedStrings[6],
            decodedStrings[35]))
      }
    }
    catch (t : Throwable) {
      Logger.error(t, decodedStrings[33])
    }
  }

  companion object {
    // Obfuscated string table, decoded once when the class is loaded.
    private val decodedStrings: Array<String> = run {

      @Suppress("FunctionName", "SpellCheckingInspection")
      fun String.toXorChars() =
        toCharArray().apply {
          // Single-character entries get an extra XOR with 55 before the common decoding step.
          if (size < 2) this[0] = get(0).code.xor(55).toChar()
        }

      @Suppress("FunctionName", "SpellCheckingInspection")
      fun decodeString(key: Int, inputChars: CharArray): String {
        // Each char is XORed with key XOR a mask that repeats every seven positions; with key 32,
        // index 0 uses 32 xor 64 = 96.
        inputChars.forEachIndexed { index, char ->
          inputChars[index] = char.code.xor(key.xor(when (index % 7) {
            0 -> 64
            1 -> 41
            2 -> 18
            3 -> 30
            4 -> 92
            5 -> 84
            else -> 55
          })).toChar()
        }

        return String(inputChars).intern()
      }

      var strMeta = ""
      var strLen = "".length
      // The first record has no length char of its own, so its length of 11 is seeded here; each
      // later record's length is read from the char right before it.
      var strOffsetCtr = '\u000b'.code
      var offset = -1
      var strCtr = 0
      val cleanStrings = Array<String>(44) { "" }

      infinite@ while (true) {
        var key = 32
        offset++
        var str = strMeta.substring(offset, offset + strOffsetCtr)
        var stage = -1
        while (true) {
          val cleanStr = decodeString(key, str.toXorChars())
          when (stage) {
            0 -> {
              cleanStrings[strCtr++] = cleanStr
              offset += strOffsetCtr
              if (offset < strLen) {
                strOffsetCtr = strMeta[offset].code
              }
              else break@infinite
            }
            else -> {
              // Entries decoded with key 32 fill the table first; once that block runs out, the
              // state resets to start a second block with first length 10.
              cleanStrings[strCtr++] = cleanStr
              offset += strOffsetCtr
              if (offset < strLen) {
                strOffsetCtr = strMeta[offset].code
                continue@infinite
              }
              // First block done; switch to the second encoded block.
              strMeta = ""
              strLen = "".length
              strOffsetCtr = '\n'.code
              offset = -1
            }
          }
          // From here on the inner loop stays in stage 0, so every entry of the second block is
          // decoded with key 64.
          key = 64
          offset++
          str = strMeta.substring(offset, offset + strOffsetCtr)
          stage = 0
        }
      }
      return@run cleanStrings
    }
  }
}
