/*
 * Starts the application: it parses launch arguments, fills in tinylog configuration from the
 * decoded string table, and archives an oversized log file through FileWithBackupWriter. It then
 * logs a header with OS, home directory and environment details and asks ApiRequestFactory for the
 * native message pump. Every failure ends in a null result instead of an exception, so callers
 * must handle a missing pump.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.DataDirLocator
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.HomeDirectoryProvider
import com.jetbrains.toolbox.LaunchOptions
import com.jetbrains.toolbox.interop.nativegui.ApiRequestFactory
import com.jetbrains.toolbox.interop.nativegui.NativeMessagePump
import org.tinylog.b.VX
import org.tinylog.configuration.Configuration

object ToolboxEntry {
    private val strings: Array<String>

    // Decodes the obfuscated string table, stored as two encoded blocks.
    init {
        // Thirty-five slots: the first block is decoded with key 39, the second with key 41,
        // filling the table in order.
        val table = Array(35) { "" }
        var index = 0
        var encoded = ""
        var length = encoded.length
        var chunk = 14
        var key = 39
        var pos = -1
        while (true) {
            pos++
            table[index++] = decodeChars(key, toMaskedChars(encoded.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = encoded[pos].code
            } else if (key == 39) {
                encoded = ""
                length = encoded.length
                chunk = 15
                key = 41
                pos = -1
            } else {
                break
            }
        }
        strings = table
    }

    @JvmStatic
    fun startToolbox(args: Array<String>): ToolboxPump? {
        // Read up front; it decides below whether the environment loop goes past its first entry.
        val guard = FileWithBackupWriter.currentGuard()
        try {
            val options = LaunchOptions(args)
            val toolboxVersion = System.getProperty(strings[33]) + strings[22]
            val logSize = strings[5]
            Configuration.set(strings[19], strings[2])
            Configuration.set(strings[31], strings[16])
            Configuration.set(strings[4], logSize)
            Configuration.set(strings[15], toolboxVersion)
            Configuration.set(strings[25], FileUtils.resolveChild(DataDirLocator.getDataDir(), strings[18]).absolutePath)
            Configuration.set(strings[0], strings[13])
            try {
                val logFile = FileUtils.resolveChild(DataDirLocator.getDataDir(), strings[14])
                val logFilePath = logFile.absolutePath
                // A true result means the log was archived and should not be reused.
                if (FileWithBackupWriter.backupIfNeeded(logSize, logFilePath)) {
                    logFile.delete()
                }
            } catch (t: Throwable) {
                VX.j.c(t, strings[34])
            }
            // Silent launches set three more configuration entries, one of them the version
            // string.
            if (options.hasSilent()) {
                Configuration.set(strings[7], strings[3])
                Configuration.set(strings[1], toolboxVersion)
                Configuration.set(strings[12], strings[30])
            }
            VX.j.b(strings[10])
            VX.j.b(strings[24])
            val osName = strings[20] + System.getProperty(strings[17]) + strings[6]
            // An unreadable property yields an empty version instead of aborting the header.
            val osVersion = try {
                System.getProperty(strings[11])
            } catch (e: Throwable) {
                ""
            }
            VX.j.b(osName + osVersion)
            VX.j.b(strings[28] + HomeDirectoryProvider.instance.getHomeDirectory().absolutePath)
            VX.j.b(strings[9])
            // Keys containing SECRET or PASSWORD, in any case, have their values logged as
            // asterisks.
            val sensitiveVariableRE = Regex("SECRET|PASSWORD", RegexOption.IGNORE_CASE)
            try {
                // Sorted so variables appear in key order; with guard 0 the do-while stops after
                // one entry, otherwise it runs until the iterator is empty.
                val iterator = System.getenv().toSortedMap().entries.iterator()
                do {
                    if (!iterator.hasNext()) {
                        break
                    }
                    val (key, value) = iterator.next()
                    VX.j.b(key + strings[26] + if (sensitiveVariableRE.containsMatchIn(key)) "******" else value)
                } while (guard != 0)
            } catch (e: Throwable) {
                VX.j.c(e)
            }
            VX.j.b(strings[29])
            val pump: NativeMessagePump
            try {
                pump = ApiRequestFactory.create(options)
            } catch (e: Throwable) {
                // A failed pump creation is logged with its message, and the caller gets null.
                VX.j.d(e, strings[32] + e.message)
                return null
            }
            VX.j.b(strings[27])
            // A pump that is not a ToolboxPump throws ClassCastException here, which the outer
            // catch turns into a printed stack trace and null.
            return pump as ToolboxPump
        } catch (t3: Throwable) {
            t3.printStackTrace()
            return null
        }
    }

    private fun toMaskedChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // Only one-character segments get this extra XOR with 0x76 before the shared decoding.
            chars[0] = (chars[0].code xor 0x76).toChar()
        }
        return chars
    }

    private fun decodeChars(key: Int, chars: CharArray): String {
        for (idx in chars.indices) {
            // Each character is XORed with key xor salt, the salt repeating every seven
            // characters; for key 39 at index 0 the mask is 39 xor 22 = 49.
            val salt = when (idx % 7) {
                0 -> 22
                1 -> 88
                2 -> 47
                3 -> 77
                4 -> 59
                5 -> 49
                else -> 118
            }
            chars[idx] = (chars[idx].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
