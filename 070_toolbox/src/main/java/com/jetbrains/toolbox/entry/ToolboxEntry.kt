/*
 * Configures tinylog through Configuration.set, using keys and values from a string table that is
 * decoded once when the object initialises. It then rolls the data-directory log through
 * FileWithBackupWriter.backupIfNeeded and logs startup details: Java properties, the Toolbox
 * directory and the environment, with sensitive values masked. Last, it starts the native message
 * pump. All configuration calls come before the startup info logging. Any failure makes
 * startToolbox return null rather than throw.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ChannelConfig
import com.jetbrains.toolbox.FileUtil
import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.ToolboxPaths
import com.jetbrains.toolbox.interop.nativegui.InteropHandler
import com.jetbrains.toolbox.interop.nativegui.NativeMessagePump
import kotlin.b.a
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger

object ToolboxEntry {
    private val strings: Array<String?>

    @JvmStatic
    fun startToolbox(args: Array<String>): ToolboxPump? {
        // Read once; a non-null value cuts the environment dump short below.
        val guard = FileWithBackupWriter.guard
        try {
            val config = ChannelConfig(args)
            val logDirPath = System.getProperty(strings[22]) + strings[13]
            // The same size text drives both the writer configuration and the manual roll below.
            val logBackupSize = strings[32]
            Configuration.set(
                strings[4],
                strings[3]
            )
            Configuration.set(strings[18], strings[2])
            Configuration.set(strings[21], logBackupSize)
            Configuration.set(strings[27], logDirPath)
            Configuration.set(
                strings[1],
                FileUtil.resolveFile(ToolboxPaths.getDataDirectory(), strings[5]).absolutePath
            )
            Configuration.set(strings[20], strings[19])
            try {
                val logFile = FileUtil.resolveFile(ToolboxPaths.getDataDirectory(), strings[0])
                // A null size throws at the non-null assertion, which the surrounding catch
                // reports.
                val willRoll = FileWithBackupWriter.backupIfNeeded(logBackupSize!!, logFile.absolutePath)
                if (willRoll) {
                    logFile.delete()
                }
            } catch (th: Throwable) {
                // A failed roll is only logged; startup goes on.
                Logger.c(th, strings[33])
            }
            // Extra logging adds a second output, written to the same directory as the main log.
            if (config.hasExtraLogging()) {
                Configuration.set(
                    strings[30],
                    strings[26]
                )
                Configuration.set(strings[29], logDirPath)
                Configuration.set(strings[23], strings[34])
            }
            Logger.info(strings[12])
            Logger.info(strings[9])
            Logger.info(
                "${strings[31]}${System.getProperty(strings[14])}${strings[7]}${
                    try {
                        System.getProperty(
                            strings[6]
                        )
                    } catch (th: Throwable) {
                        ""
                    }
                }"
            )
            Logger.info("${strings[17]}${PlatformInfo.getToolboxDir().absolutePath}")
            Logger.info(strings[25])
            // The key is checked case-insensitively: DB_Password is logged as its name, the
            // separator and ******, while PATH is logged with its real value.
            val sensitiveVariableRE = Regex("SECRET|PASSWORD", RegexOption.IGNORE_CASE)
            try {
                for ((key, value) in System.getenv().a()) {
                    Logger.info("$key${strings[16]}${if (sensitiveVariableRE.containsMatchIn(key)) "******" else value}")
                    // With a guard present, only the first variable is logged.
                    if (guard != null) break
                }
            } catch (th: Throwable) {
                Logger.c(th)
            }
            Logger.info(strings[8])
            val pump: NativeMessagePump
            try {
                pump = InteropHandler.start(config)
            } catch (th: Throwable) {
                // If the pump fails to start, the error and its message are logged and null is
                // returned.
                Logger.error(th, "${strings[11]}${th.message}")
                return null
            }
            Logger.info(strings[15])
            // If the cast fails, the outer catch handles it and null is returned.
            return pump as ToolboxPump
        } catch (th: Throwable) {
            // Printed to the console because the logger may not be usable at this point.
            th.printStackTrace()
            return null
        }
    }

    private fun prepareChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            // Single-character chunks get an extra XOR before the shared step.
            chars[0] = (chars[0].code xor 0x1e).toChar()
        }
        return chars
    }

    // XORs every character with the seed and a key that cycles every 7 positions
    private fun decodeString(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val key = when (index % 7) {
                0 -> 31
                1 -> 67
                2 -> 27
                3 -> 68
                4 -> 3
                5 -> 15
                else -> 30
            }
            // At index 0, seed 73 gives the mask 73 xor 31 = 86, and seed 21 gives 21 xor 31 = 10.
            chars[index] = (chars[index].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }

    init {
        // Both encoded strings fill this one table, and count keeps running across them.
        val table = arrayOfNulls<String>(35)
        var count = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 14
        var index = -1
        var seed = 73
        var secondPart = false
        // Each chunk's length is stored in the character preceding it
        while (true) {
            index++
            table[count++] = decodeString(seed, prepareChars(encoded.substring(index, index + chunkLength)))
            index += chunkLength
            if (index < length) {
                chunkLength = encoded[index].code
                continue
            }
            // Stops only once the second string is used up as well.
            if (secondPart) break
            // The rest of the table comes from a second string with another seed
            encoded = ""
            length = encoded.length
            chunkLength = 31
            // Reset so the second string is read from its start, following the same
            // skip-the-length pattern.
            index = -1
            seed = 21
            secondPart = true
        }
        strings = table
    }
}
