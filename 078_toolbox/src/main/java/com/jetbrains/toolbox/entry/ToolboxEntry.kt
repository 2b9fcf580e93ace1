/*
 * Starts the application: it parses the arguments, passes configuration pairs to WY.a, archives
 * the current log through FileWithBackupWriter, and writes startup and environment lines through
 * W7.i. It then calls startTray and returns its result cast to ToolboxPump, or null if startTray
 * throws. The state value read at entry decides how many environment entries are written. Once
 * startTray succeeds, that state is incremented when AppInfo holds cached layers. The texts it
 * uses come from an XOR-decoded table filled when the object is initialised.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.AppInfo
import com.jetbrains.toolbox.ArgumentParser
import com.jetbrains.toolbox.FileCopier
import com.jetbrains.toolbox.LogDirectory
import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.interop.nativegui.startTray
import kotlin.b.te
import kotlin.jvm.JvmStatic
import org.tinylog.a.W7
import org.tinylog.configuration.WY

object ToolboxEntry {
    @JvmStatic
    fun startToolbox(args: Array<String>): ToolboxPump? {
        val parser = ArgumentParser(args)
        // The file name is a system property value with a decoded suffix appended, and it is
        // reused below when the first flag is set.
        val fileName = System.getProperty(strings[20]) + strings[0]
        val sizeValue = strings[28]
        // State is read once here, so the setState call at the end does not change the environment
        // loop in this run.
        val state = FileWithBackupWriter.getState()
        WY.a(strings[34], strings[12])
        WY.a(strings[7], strings[15])
        WY.a(strings[2], sizeValue)
        WY.a(strings[21], fileName)
        val absoluteOldFile =
            FileCopier.resolveFile(LogDirectory.getDirectory(), strings[8]).absolutePath
        WY.a(strings[18], absoluteOldFile)
        WY.a(strings[29], strings[1])

        try {
            val currentFile =
                FileCopier.resolveFile(LogDirectory.getDirectory(), strings[31])
            // Archive failures are caught and passed to W7.i.c, so startup continues without a
            // backup.
            val backupNeeded = FileWithBackupWriter.backupIfNeeded(
                sizeValue,
                currentFile.absolutePath
            )
            // The file is deleted again only when an archive was made.
            if (backupNeeded) {
                currentFile.delete()
            }
        } catch (throwable: Throwable) {
            W7.i.c(throwable, strings[14])
        }
        // The three extra pairs are passed only when the parser reports its first flag.
        if (parser.hasFirstFlag()) {
            WY.a(strings[26], strings[17])
            WY.a(strings[25], fileName)
            WY.a(strings[30], strings[11])
        }
        W7.i.b(strings[16])
        W7.i.b(strings[27])
        val mainParams = strings[6] + System.getProperty(strings[19]) + strings[5]
        // If reading the property throws, an empty string is used, so the line below is still
        // written.
        val pathValue = try {
            System.getProperty(strings[33])
        } catch (throwable2: Throwable) {
            ""
        }

        val pathLog = mainParams + pathValue
        W7.i.b(pathLog)
        val parentDirectory = PlatformInfo.instance.dataDirectory.absolutePath
        val dataDirectoryPath = strings[24] + parentDirectory
        W7.i.b(dataDirectoryPath)
        W7.i.b(strings[23])
        // Matched anywhere in the key and ignoring case, so a key such as db_password has its
        // value replaced by asterisks.
        val sensitiveVariableRE = Regex("SECRET|PASSWORD", RegexOption.IGNORE_CASE)
        try {
            val environment = System.getenv()
            val environmentCopy = te.a(environment)
            for ((key, value) in environmentCopy.entries) {
                // Each line is the key, a decoded separator, then the value or the mask.
                val envVar = "$key${strings[9]}${if (sensitiveVariableRE.containsMatchIn(key)) "******" else value}"
                W7.i.b(envVar)
                // Only the first entry is logged while the state flag is zero
                if (state == 0) break
            }
        } catch (throwable: Throwable) {
            W7.i.c(throwable)
        }
        W7.i.b(strings[32])
        // A startTray failure is passed to W7.i.d with a decoded prefix plus the exception
        // message, and null is returned.
        val pump = try {
            startTray(parser)
        } catch (throwable: Throwable) {
            val errorMessage = strings[3] + throwable.message
            W7.i.d(throwable, errorMessage)
            return null
        }
        W7.i.b(strings[10])
        val toolboxPump = pump as ToolboxPump
        // The increment uses the state read at entry, so the stored state moves from 0 to 1 or
        // from 47 to 48.
        if (AppInfo.getCachedLayers() != null) {
            FileWithBackupWriter.setState(state + 1)
        }
        return toolboxPump
    }

    private val strings: Array<String>


    /**
     * XORs each char with key xor mask[position mod 7]; running it again with the same key gives
     * back the input.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        val size = chars.size
        var position = 0
        while (size > position) {
            val c = chars[position]
            val column = position % 7
            val mask = when (column) {
                0 -> {
                    28
                }

                1 -> {
                    106
                }

                2 -> {
                    92
                }

                3 -> {
                    57
                }

                4 -> {
                    103
                }

                5 -> {
                    70
                }

                else -> {
                    109
                }
            }
            // Example: at position 14, column 0 gives mask 28, and with key 68 the char is XORed
            // with 68 xor 28 = 88.
            chars[position] = ((c.code xor (key xor mask)).toChar())
            position++
        }
        return String(chars).intern()
    }

    private fun decodeChars(s: String): CharArray {
        val charArray = s.toCharArray()
        if (charArray.size < 2) {
            // The extra XOR for a one-char input uses 109, the same value as the column-6 mask.
            charArray[0] = (charArray[0].code xor 109).toChar()
        }
        return charArray
    }

    /**
     * Two passes fill one 35-slot array, and index carries over so the second pass writes after
     * the first.
     */
    init {
        val array = arrayOfNulls<String>(35)
        var c = 'd'
        var string = ""
        var stringSize = "".length
        var tempString: String
        var index = 0

        var specStringIndex = -1
        while (true) {
            specStringIndex++
            tempString = decodeString(
                68,
                decodeChars(string.substring(specStringIndex, specStringIndex + c.code))
            )

            array[index] = tempString

            index += 1
            specStringIndex += c.code
            if (specStringIndex < stringSize) {
                // The char after each chunk holds the length of the next chunk; the pass ends when
                // no char remains.
                c = string[specStringIndex]
            } else {
                break
            }
        }
        // The second pass uses key 4 and a first chunk length of 20.
        stringSize = "".length
        string = ""
        c = '\u0014'
        specStringIndex = -1
        while (true) {
            specStringIndex++
            tempString = decodeString(
                4,
                decodeChars(string.substring(specStringIndex, specStringIndex + c.code))
            )
            array[index] = tempString

            index += 1
            specStringIndex += c.code
            if (specStringIndex < stringSize) {
                c = string[specStringIndex]
            } else {
                break
            }
        }
        // The cast assumes every slot was filled; strings[0] through strings[34] are read in
        // startToolbox.
        strings = array as Array<String>
    }
}
