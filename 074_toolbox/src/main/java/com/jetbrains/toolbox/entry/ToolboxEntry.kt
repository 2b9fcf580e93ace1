/*
 * Starts the application. It first sets tinylog Configuration entries from a decoded string table.
 * It then archives an older log file through FileWithBackupWriter.backupIfNeeded and logs startup
 * details, including the sorted environment. Finally it starts the native GUI interop and returns
 * its pump. All Configuration.set calls come before the first Logger call, since tinylog freezes
 * its configuration once logging begins. Any failure ends in a null return rather than an
 * exception.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.AppEnvironment
import com.jetbrains.toolbox.DataDirectory
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.LaunchArguments
import com.jetbrains.toolbox.interop.nativegui.InteropBootstrap
import com.jetbrains.toolbox.interop.nativegui.NativeGuiPump
import kotlin.jvm.JvmStatic
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger

object ToolboxEntry {

    // Masked string table, decoded once when the object is loaded.
    private val strings: Array<String> = decodeStrings()

    @JvmStatic
    fun startToolbox(args: Array<String>): ToolboxPump? {
        // Read once at entry. When suppressed is set, the environment loop below stops after
        // logging the first variable.
        val notSuppressed = FileWithBackupWriter.isNotSuppressed()
        try {
            val params = LaunchArguments(args)
            // If the property is unset, the string template inserts "null" before the suffix. The
            // result feeds two configuration entries.
            val propertyWithSuffix = "${System.getProperty(strings[5])}${strings[20]}"
            // The same size string goes to both the configuration and backupIfNeeded, so rotation
            // and archiving use one threshold.
            val logSize = strings[24]
            Configuration.set(strings[29], strings[9])
            Configuration.set(strings[16], strings[26])
            Configuration.set(strings[28], logSize)
            Configuration.set(strings[1], propertyWithSuffix)
            Configuration.set(strings[25], FileUtils.resolveChild(DataDirectory.file, strings[19]).absolutePath)
            Configuration.set(strings[12], strings[31])
            try {
                FileUtils.resolveChild(DataDirectory.file, strings[8]).let {
                    // backupIfNeeded already deletes the file after archiving. This second delete
                    // on a missing file just returns false.
                    if (FileWithBackupWriter.backupIfNeeded(logSize, it.absolutePath)) {
                        it.delete()
                    }
                }
            } catch (t: Throwable) {
                // Archive failures are logged, and startup continues.
                Logger.c(t, strings[2])
            }
            // These extra entries are set only when the launch arguments request auto-update.
            if (params.hasAutoUpdate()) {
                Configuration.set(strings[17], strings[27])
                Configuration.set(strings[34], propertyWithSuffix)
                Configuration.set(strings[0], strings[6])
            }
            Logger.info(strings[22])
            Logger.info(strings[7])
            // runCatching turns a thrown SecurityException into an empty string. A null property
            // value is concatenated as "null".
            Logger.info(strings[33] + System.getProperty(strings[18]) + strings[21] + (runCatching { System.getProperty(strings[3]) }.getOrDefault("")))
            Logger.info(strings[15] + AppEnvironment.instance.getDataDir().absolutePath)
            Logger.info(strings[13])
            // Matches anywhere in the name, ignoring case. For example, db_Password is logged as
            // db_Password followed by the separator and "******". Names are always logged, and
            // other values appear as they are.
            val sensitiveVariableRE = Regex("SECRET|PASSWORD", RegexOption.IGNORE_CASE)
            try {
                val environment: Map<String, String> = System.getenv()
                // Sorting by name gives a stable log order.
                for ((name, value) in environment.toSortedMap()) {
                    Logger.info("$name${strings[32]}${if (sensitiveVariableRE.containsMatchIn(name)) "******" else value}")
                    if (!notSuppressed) break
                }
            } catch (t: Throwable) {
                // If reading the environment fails, the error is logged at debug level and startup
                // goes on.
                Logger.d(t)
            }

            Logger.info(strings[4])
            val pump: NativeGuiPump = try {
                InteropBootstrap.startInterop(params)
            } catch (t: Throwable) {
                // When the interop fails to start, the error is logged with its message and the
                // function returns null without logging the final line.
                Logger.error(t, "${strings[11]}${t.message}")
                return null
            }

            Logger.info(strings[10])
            // If the pump is not a ToolboxPump, the ClassCastException is caught by the outer
            // catch, printed, and null is returned.
            return pump as ToolboxPump
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return null
    }

    /**
     * Two blocks with different keys fill one 35-slot array. The second block starts at the index
     * the first one returns.
     */
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(35)
        val index = decodeBlock("", 13, 24, decoded, 0)
        decodeBlock("", 4, 18, decoded, index)
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    // Each entry is preceded by its length as a char, except the first one.
    private fun decodeBlock(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
        var index = start
        var length = firstLength
        var offset = 0
        while (true) {
            out[index++] = unmask(key, toMaskedChars(packed.substring(offset, offset + length)))
            offset += length
            if (offset >= packed.length) return index
            length = packed[offset].code
            offset++
        }
    }

    private fun toMaskedChars(text: String): CharArray {
        val chars = text.toCharArray()
        // One-char entries get an extra xor before the positional mask.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6a).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 4
                1 -> 43
                2 -> 85
                3 -> 4
                4 -> 72
                5 -> 33
                else -> 106
            }
            // Same positional xor scheme as FileWithBackupWriter, but with different constants.
            // Each result is interned.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
