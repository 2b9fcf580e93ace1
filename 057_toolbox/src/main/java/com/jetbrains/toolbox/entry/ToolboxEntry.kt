/*
 * Starts the application by parsing the arguments and applying a series of key/value settings
 * through WD.a. It then archives the previous log file and logs startup details before opening a
 * session through RequestHandler. The settings are applied before any Logger call. Every failure
 * ends in a null return rather than a thrown exception. All text values come from a 35-entry table
 * decoded once when the object initialises.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ArgParser
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.StorageLocations
import com.jetbrains.toolbox.interop.nativegui.RequestHandler
import kotlin.b.MapsKt
import org.tinylog.configuration.WD
import org.tinylog.kotlin.Logger

object ToolboxEntry {

    @JvmStatic
    fun startToolbox(args: Array<String>): ToolboxPump? {
        try {
            val argParser = ArgParser(args)
            val baseLevel = System.getProperty(strings[15]) + strings[8]
            val infoLevel = strings[1]
            WD.a(strings[0], strings[13])

            WD.a(strings[17], strings[10])
            WD.a(strings[11], infoLevel)
            WD.a(strings[28], baseLevel)
            WD.a(strings[24], FileUtils.resolveFile(StorageLocations.location, strings[12]).absolutePath)
            WD.a(strings[18], strings[25])
            // infoLevel is passed as the size argument to backupIfNeeded. Any failure here is
            // passed to Logger.c, and startup continues.
            try {
                val logFile = FileUtils.resolveFile(StorageLocations.location, strings[33])
                val logFilePath = logFile.absolutePath
                val fileReset = FileWithBackupWriter.backupIfNeeded(infoLevel, logFilePath)
                if (fileReset) {
                    logFile.delete()
                }
            } catch (ex: Throwable) {
                Logger.c(ex, strings[7])
            }

            // Silent mode applies three more settings, one of which reuses baseLevel.
            if (argParser.isSilent) {
                WD.a(strings[22], strings[19])
                WD.a(strings[21], baseLevel)
                WD.a(strings[23], strings[4])
            }
            Logger.info(strings[26])
            Logger.info(strings[31])
            // If reading the second property throws, runCatching substitutes an empty string, so
            // the line is still logged.
            Logger.info(strings[2] + System.getProperty(strings[27]) + strings[6] + kotlin.runCatching { System.getProperty(strings[29]) }.getOrDefault(""))
            Logger.info(strings[3] + PlatformInfo.getDataDir().getAbsolutePath())
            Logger.info(strings[14])
            // Values of keys containing SECRET or PASSWORD in any case, such as DB_Password, are
            // replaced by asterisks, but the key itself is still logged. A failure while listing
            // the environment goes to Logger.d and does not stop startup.
            val sensitiveVariableRE = Regex("SECRET|PASSWORD", RegexOption.IGNORE_CASE)
            kotlin.runCatching {
                val envMap = MapsKt.a(System.getenv()) as Map<String, String>
                envMap.forEach {
                    val key = it.key
                    val value = it.value
                    Logger.info("$key${strings[16]}${if (sensitiveVariableRE.containsMatchIn(key)) "******" else value}")
                }
            }.apply {
                onFailure {
                    Logger.d(it)
                }
            }
            Logger.info(strings[20])
            // When createSession fails, the message is logged and getOrElse returns null from
            // startToolbox itself through a non-local return. Otherwise the session is logged and
            // cast to ToolboxPump?.
            return runCatching {
                RequestHandler.createSession(argParser)
            }.onFailure {
                Logger.error(it,strings[32] + it.message)
            }.getOrElse { return null }.apply {
                Logger.info(strings[9])
            } as ToolboxPump?
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return null
    }

    // Two packed blocks of masked chunks, each decoded with its own key;
    // every chunk after the first of a block is prefixed with its length
    private val strings: Array<String> = run {
        val result = Array(35) { "" }
        var count = 0
        // Both blocks fill one 35-slot array in order, with count carrying over between them.
        // Block one uses key 6 and a first chunk of 7 characters, and block two uses key 60 and
        // 14. Each later chunk length is read from the character just before that chunk.
        for ((encoded, key, firstLength) in listOf(Triple("", 6, 7), Triple("", 60, 14))) {
            var chunkLength = firstLength
            var pos = -1
            while (true) {
                pos++
                result[count++] = decode(key, unmask(encoded.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= encoded.length) break
                chunkLength = encoded[pos].code
            }
        }
        result
    }

    private fun unmask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only single-character chunks get the extra XOR with 0x48.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x48).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 26
                1 -> 49
                2 -> 42
                3 -> 42
                4 -> 71
                5 -> 91
                else -> 72
            }
            // The mask is key xor salt. At index 0, key 6 gives 6 xor 26 = 28, and key 60 gives 60
            // xor 26 = 38.
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }

}
