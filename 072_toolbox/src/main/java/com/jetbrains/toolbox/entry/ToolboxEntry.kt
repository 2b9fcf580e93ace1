/*
 * Configures tinylog, logs startup details and creates the native message pump that startToolbox
 * returns. The method builds a Context2 from the arguments, sets configuration entries from a
 * decoded strings table, archives the previous log through FileWithBackupWriter.backupIfNeeded,
 * and adds three more entries when extra logging is enabled. It then logs system properties, the
 * data directory and the sorted environment, with masked values for sensitive names, before
 * calling NativeInterop.createMessagePump. A failed pump creation, or any other uncaught error,
 * makes it return null.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.Context2
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.SettingsLocation
import com.jetbrains.toolbox.SystemInfo
import com.jetbrains.toolbox.interop.nativeui.NativeInterop
import org.tinylog.a.W9
import org.tinylog.configuration.Configuration

object ToolboxEntry {
  private val strings: Array<String>

  init {
    // Both packed parts together fill these 35 slots in order.
    val decoded = Array(35) { "" }
    var index = 0
    var packed = ""
    var length = packed.length
    var chunkLength = 13
    var key = 92
    var secondPart = false
    var offset = -1
    // the strings come in two packed parts, each decoded with its own key
    while (true) {
      offset++
      decoded[index++] = decode(key, prepareChars(packed.substring(offset, offset + chunkLength)))
      offset += chunkLength
      if (offset < length) {
        chunkLength = packed[offset].code
        continue
      }
      if (secondPart) {
        break
      }
      // When the first part runs out, the loop restarts on the second part with its own first
      // chunk length of 5 and key 26, and offset goes back to -1 so the increment lands on 0.
      secondPart = true
      packed = ""
      length = packed.length
      chunkLength = 5
      key = 26
      offset = -1
    }
    strings = decoded
  }

  @JvmStatic
  fun startToolbox(
    args: Array<String>,
  ): ToolboxPump? {
    // The flag is read once, and the environment loop below uses it.
    val flag = FileWithBackupWriter.controlFlag
    try {
      val context = Context2(args)
      val directorySetting = System.getProperty(strings[6]) + strings[7]
      // The same size string goes to the configuration and to backupIfNeeded, so both use one
      // limit.
      val maxLogFileSize = strings[2]
      run {
        Configuration.set(strings[24], strings[22])
        Configuration.set(strings[23], strings[5])
        Configuration.set(strings[15], maxLogFileSize)
        Configuration.set(strings[27], directorySetting)
        Configuration.set(strings[9], FileUtils.getFile(SettingsLocation.settingsDir, strings[18]).absolutePath)
        Configuration.set(strings[16], strings[21])
        try {
          //back up the old log file
          val outFile = FileUtils.getFile(SettingsLocation.settingsDir, strings[4])
          val didBackup = FileWithBackupWriter.backupIfNeeded(maxLogFileSize, outFile.absolutePath)
          if (didBackup) {
            // backupIfNeeded has already deleted the log when it returns true, and File.delete on
            // a missing file only returns false.
            outFile.delete()
          }
        } catch (t: Throwable) {
          // A backup failure is logged, and startup continues.
          W9.i.c(t, strings[1])
        }
        if (context.extraLoggingEnabled()) {
          Configuration.set(strings[26], strings[30])
          Configuration.set(strings[3], directorySetting)
          Configuration.set(strings[0], strings[33])
        }
      }
      W9.i.b(strings[13])
      W9.i.b(strings[14])
      val propertiesBuilder = StringBuilder(strings[17])
      propertiesBuilder.append(System.getProperty(strings[31]))
      propertiesBuilder.append(strings[11])
      // System.getProperty can throw a SecurityException, and in that case an empty value is
      // appended instead.
      val propertyValue = try {
        System.getProperty(strings[25])
      } catch (e: Throwable) {
        ""
      }
      propertiesBuilder.append(propertyValue)
      W9.i.b(propertiesBuilder.toString())
      W9.i.b(strings[10] + SystemInfo.CurrentPlatform.dataDir.absolutePath)
      W9.i.b(strings[29])
      // The match is case-insensitive and can fall anywhere in the name, so a variable such as
      // db_password_file is shown as six asterisks.
      val sensitiveVariableRE = Regex("SECRET|PASSWORD", RegexOption.IGNORE_CASE)
      try {
        // The map is sorted by variable name, so the entries are logged in a stable order.
        val environment = System.getenv().toSortedMap()
        for (variable in environment.entries) {
          W9.i.b(variable.key + strings[19] + if (sensitiveVariableRE.containsMatchIn(variable.key)) "******" else variable.value)
          // a set control flag stops after the first entry
          if (flag != 0) {
            break
          }
        }
      } catch (t: Throwable) {
        W9.i.c(t)
      }
      W9.i.b(strings[32])
      val toolbox = try {
        NativeInterop.createMessagePump(context)
      } catch (e: Throwable) {
        W9.i.d(
          e,
          strings[34]
            + e.message
        )
        return null
      }
      W9.i.b(strings[20])
      // A failed cast throws here, the outer catch prints the stack trace, and the method returns
      // null.
      return toolbox as ToolboxPump
    } catch (t: Throwable) {
      t.printStackTrace()
    }
    return null
  }

  private fun prepareChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      // A chunk of one character is XORed with 0x42 first.
      chars[0] = (chars[0].code xor 0x42).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val mask = when (i % 7) {
        0 -> 74
        1 -> 44
        2 -> 59
        3 -> 122
        4 -> 97
        5 -> 62
        else -> 66
      }
      // With key 92 and mask 74, index 0 uses 22, while the second part's key 26 gives 80 at that
      // index.
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
  }
}
