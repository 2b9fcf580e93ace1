/*
 * Prepares logging and starts the native bridge. Pairs from the decoded table, system properties
 * and resolved paths are passed to ZTj.Za. A log file is then handed to
 * FileWithBackupWriter.backupIfNeeded, and extra pairs are added when the command line has an
 * option. Startup details are passed to ZVk.Zd. The call returns the InteropBootstrap result as a
 * ToolboxPump, or null if starting it throws.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.CommandLineArgs
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.interop.nativebridge.InteropBootstrap
import java.io.File
import org.tinylog.Za.ZVk
import org.tinylog.configuration.ZTj

object ToolboxEntry {

    // Encoded string table, decoded once when the object is initialised.
    private val strings: Array<String> = decodeStrings()

    @JvmStatic
    fun startToolbox(args: Array<String>): ToolboxPump? {

        val commandLineArgs = CommandLineArgs(args)
        // If the property is unset, the template inserts the text "null". The value is reused at
        // the second conditional pair.
        val tinylogConfig = "${System.getProperty(strings[8])}${strings[31]}"
        val tinylogLevel = strings[27]
        ZTj.Za(strings[15], strings[6])
        ZTj.Za(strings[9], strings[5])
        ZTj.Za(strings[10], tinylogLevel)
        ZTj.Za(strings[21], tinylogConfig)
        ZTj.Za(strings[28], FileUtils.resolve(File(System.getProperty(strings[1])), strings[12]).absolutePath)
        ZTj.Za(strings[14], strings[23])
        // A failure while resolving the path or backing up is handed to ZVk.Za, and startup
        // continues.
        try {

            val filePath = FileUtils.resolve(File(System.getProperty(strings[17])), strings[29]).absolutePath
            // tinylogLevel is passed here as the size argument.
            if(FileWithBackupWriter.backupIfNeeded(tinylogLevel, filePath)) {
                File(filePath).delete()
            }
        } catch (t: Throwable) {
            ZVk.Za(t, strings[13])
        }

        // These three pairs are added only when hasOption() is true.
        if(commandLineArgs.hasOption()){
        ZTj.Za(strings[3], strings[30])
        ZTj.Za(strings[16], tinylogConfig)
        ZTj.Za(strings[26], strings[18])

        }

        ZVk.Zd(strings[11])

        ZVk.Zd(strings[25])
        val message = "${strings[4]}${System.getProperty(strings[7])}${strings[0]}"
        // getProperty can throw SecurityException, so the value falls back to empty.
        val propertyValue = try {
            System.getProperty(strings[22])
        } catch (t: Throwable) {
            ""
        }
        ZVk.Zd("$message$propertyValue")
        ZVk.Zd("${strings[20]}${PlatformInfo.baseDirectory().absolutePath}")

        // Callers must handle null. t.message may itself be null and then appear as the text
        // "null".
        val bootstrap = try {
             InteropBootstrap.start(commandLineArgs)
        } catch (t: Throwable) {
            ZVk.Zc(t, "${strings[19]}${t.message}")
            return null
        }


        ZVk.Zd(strings[2])

        // This cast sits outside any try, so a non-ToolboxPump result throws ClassCastException to
        // the caller.
        return bootstrap as ToolboxPump
    }

    /**
     * Two passes fill the 33 slots. The first uses key 88 with an initial segment length of 7.
     * When it runs out, data is swapped, and reading restarts with key 108 and an initial length
     * of 100. Later lengths come from the char preceding each segment.
     */
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(33)
        var count = 0
        var data = ""
        var key = 88
        var chunk = 7
        var pos = -1
        var secondPart = false
        while (true) {
            pos++
            result[count++] = decode(key, unmask(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < data.length) {
                chunk = data[pos].code
            } else if (!secondPart) {
                // the table is stored in two parts with different keys
                secondPart = true
                data = ""
                key = 108
                chunk = 100
                pos = -1
            } else {
                break
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 6).toChar()
        }
        return chars
    }

    /**
     * The factor at index 0 is 88 xor 29 = 69 in the first pass and 108 xor 29 = 113 in the
     * second.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mix = when (index % 7) {
                0 -> 29
                1 -> 106
                2 -> 36
                3 -> 76
                4 -> 124
                5 -> 21
                else -> 6
            }
            chars[index] = (chars[index].code xor (key xor mix)).toChar()
        }
        return String(chars).intern()
    }

}
