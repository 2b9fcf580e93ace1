/*
 * Startup entry point: it fills tinylog's configuration from a decoded string table, rotates the
 * existing log file with FileWithBackupWriter.backupIfNeeded, and logs diagnostics and the sorted
 * environment with sensitive values hidden. It then starts the native GUI and returns its
 * ToolboxPump. Every failure ends in null rather than an exception: a failed GUI start is logged,
 * and anything else is printed to stderr.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.Settings
import com.jetbrains.toolbox.SettingsReader
import com.jetbrains.toolbox.dataDirectory
import com.jetbrains.toolbox.interop.nativegui.start
import com.jetbrains.toolbox.resolveFile
import kotlin.jvm.JvmStatic
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger

object ToolboxEntry {

    private val strings: Array<String>

    // Decodes the string table from two encoded blocks; every entry after the first of a block is prefixed by its length
    init {
        // Two loops fill these 35 slots one after the other, and the index carries over, so the
        // second block's entries follow the first's.
        val decoded = Array(35) { "" }
        var index = 0
        var encoded = ""
        var length = encoded.length
        // Only the first chunk length of each block is fixed here. Later lengths are read from the
        // char before each chunk.
        var chunkLength = 31
        var position = -1
        while (true) {
            position++
            decoded[index++] = unmask(104, prepareChars(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position >= length) break
            chunkLength = encoded[position].code
        }
        encoded = ""
        length = encoded.length
        chunkLength = 4
        position = -1
        while (true) {
            position++
            decoded[index++] = unmask(21, prepareChars(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position >= length) break
            chunkLength = encoded[position].code
        }
        strings = decoded
    }

    /**
     * Runs the toolbox
     * @param args - An array of arguments
     * @return An instance of [ToolboxPump], or null, if the toolbox failed to start
     */
    @JvmStatic
    fun startToolbox(args: Array<String>): ToolboxPump? {
        return try {

            val settings = SettingsReader(args)
            // This joins a system property with a fixed suffix. It is set as a configuration value
            // here and again in verbose mode.
            val pid = System.getProperty(strings[23]) + strings[4]
            // The same value sets the configured size and the backup threshold, so both use one
            // limit.
            val logSize = strings[13]

            // tinylog reads its configuration when logging starts, so these entries are set before
            // the Logger.info calls below.
            Configuration.set(strings[15], strings[27])
            Configuration.set(strings[21], strings[2])
            Configuration.set(strings[10], logSize)
            Configuration.set(strings[17], pid)
            Configuration.set(strings[29], resolveFile(dataDirectory, strings[1]).absolutePath)
            Configuration.set(strings[26], strings[34])

            // A failure while rotating the log is logged and startup goes on.
            try {
                val logFile = resolveFile(dataDirectory, strings[11])

                if (FileWithBackupWriter.backupIfNeeded(logSize, logFile.absolutePath)) {
                    logFile.delete()
                }
            } catch (e: Throwable) {
                Logger.c(e, strings[0])
            }

            // Verbose mode adds three more configuration entries, one of which reuses pid.
            if (settings.isVerbose()) {
                Configuration.set(strings[30], strings[32])
                Configuration.set(strings[19], pid)

                Configuration.set(strings[3], strings[5])
            }

            Logger.info(strings[16])
            Logger.info(strings[9])
            Logger.info(strings[7] + System.getProperty(strings[6]) + strings[31] + run {
                try {
                    // The property is read in its own try, so a failure puts an empty string into
                    // the line instead of ending startup.
                    System.getProperty(strings[18])
                } catch (e: Throwable) {
                    ""
                }
            })
            Logger.info(strings[22] + Settings.instance.configDir.absolutePath)
            Logger.info(strings[24])
            // The match is case-insensitive and anywhere in the variable name. For example,
            // DB_Password is logged as six asterisks.
            val sensitiveVariableRE = Regex("SECRET|PASSWORD", RegexOption.IGNORE_CASE)
            try {
                val environmentVariables = System.getenv()
                // Sorting by key gives the same log order on every run.
                for ((key, value) in environmentVariables.toSortedMap()) {
                    Logger.info("$key${strings[14]}${if (sensitiveVariableRE.containsMatchIn(key)) "******" else value}")
                }
            } catch (e: Throwable) {
                Logger.c(e)
            }
            Logger.info(strings[20])

            // If start throws, its message is logged and startToolbox returns null right away,
            // skipping the success line.
            val pump = try {
                start(settings)
            } catch (e: Throwable) {
                Logger.error(e, strings[25] + e.message)
                return null
            }
            Logger.info(strings[12])
            // If start returns some other type, the cast throws. The outer catch prints that error
            // and returns null.
            pump as ToolboxPump

        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    private fun prepareChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // For one-char chunks this XOR is applied before unmask.
            chars[0] = (chars[0].code xor 7).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 47
                1 -> 2
                2 -> 122
                3 -> 125
                4 -> 77
                5 -> 18
                else -> 7
            }
            // The same scheme as in FileWithBackupWriter, but with this file's own masks and keys.
            // For example, index 2 uses mask 122, so with key 21 the char is XORed with 111.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
