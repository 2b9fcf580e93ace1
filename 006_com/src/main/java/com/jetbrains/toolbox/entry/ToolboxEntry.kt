/*
 * Configures tinylog, backs up the previous log file, logs startup details and the environment,
 * then starts the interop server and hands it back as a ToolboxPump. Every Configuration.set call
 * comes before the first Logger.info, and silent mode adds three more settings on top of the base
 * ones. The strings table is filled by unpack and decode when the object initializes, and all keys
 * and messages are read from it by index.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.AppEnvironment
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.ReleaseMetadata
import com.jetbrains.toolbox.SystemInfo
import com.jetbrains.toolbox.interop.handlers.InteropServer
import kotlin.b.p8
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger

object ToolboxEntry {

    // Encoded string table, decoded once when the object is initialized
    private val strings: Array<String> = Array(35) { "" }.also { table ->
        val next = unpack(table, 0, "", 29, 30)
        unpack(table, next, "", 12, 59)
    }

    /**
     * Any Throwable is printed and turns into a null result, so callers only ever get a pump or
     * null.
     */
    @JvmStatic
    fun startToolbox(args:Array<String>):ToolboxPump? = try {
        val releaseMetadata = ReleaseMetadata(args)

        // baseFilename is used again for one of the silent-mode settings further down.
        val baseFilename = System.getProperty(strings[14]) + strings[5]
        // The same logSize goes to tinylog and to backupIfNeeded, so both use one size policy.
        val logSize = strings[16]
        Configuration.set(strings[26], strings[25])
        Configuration.set(strings[21], strings[24])
        Configuration.set(strings[33], logSize)
        Configuration.set(strings[34], baseFilename)
        Configuration.set(strings[3], FileUtils.resolveChild(AppEnvironment.getHomeDir(), strings[6]).absolutePath)
        Configuration.set(strings[7], strings[28])
        try {
            val logFile = FileUtils.resolveChild(AppEnvironment.getHomeDir(), strings[8])
            // A true result means the file was zipped and deleted. A failure here is only logged,
            // and startup goes on.
            if (FileWithBackupWriter.backupIfNeeded(logSize, logFile.absolutePath))
                logFile.delete()
        } catch (e: Throwable) {
            Logger.c(e, strings[20])
        }

        if (releaseMetadata.isSilent) {
            Configuration.set(strings[27], strings[29])
            Configuration.set(strings[2], baseFilename)
            Configuration.set(strings[22], strings[9])
        }

        Logger.info(strings[17])
        Logger.info(strings[4])
        // If reading the property throws, the message uses an empty string in its place.
        Logger.info(strings[18] + System.getProperty(strings[19]) + strings[30] + try {
            System.getProperty(strings[1])
        } catch (e: Throwable) {
            ""
        })
        Logger.info(strings[15] + SystemInfo.getDataDirectory().absolutePath)
        Logger.info(strings[0])

        // A key containing SECRET or PASSWORD in any case, such as Db_Password, has its value
        // logged as ******.
        val sensitiveVariableRE = Regex("SECRET|PASSWORD", RegexOption.IGNORE_CASE)
        try {
            val env = p8.a(System.getenv())
            env.forEach { (key, value) ->
                Logger.info(key + strings[13] + if (sensitiveVariableRE.containsMatchIn(key)) "******" else value)
            }
        } catch (e:Throwable) {
            Logger.c(e)
        }

        Logger.info(strings[32])
        // The return in the catch leaves startToolbox at once, so the final info line is skipped.
        val pump = try {
            InteropServer.start(releaseMetadata)
        } catch (e:Throwable) {
            Logger.error(e, strings[10] + e.message)
            return null
        }
        Logger.info(strings[31])
        // If the result is not a ToolboxPump, the ClassCastException reaches the outer catch and
        // the function returns null.
        pump as ToolboxPump
    } catch (e:Throwable) {
        e.printStackTrace()
        null
    }

    /**
     * Segment lengths are chained. With firstLength 29, characters 0 to 28 form the first entry,
     * the code of character 29 gives the next length, and that segment starts at 30. The return
     * value is the next free index, which the second call uses as its start.
     */
    private fun unpack(table: Array<String>, start: Int, packed: String, firstLength: Int, key: Int): Int {
        var index = start
        var pos = -1
        var length = firstLength
        while (true) {
            pos++
            table[index++] = decode(key, unmask(packed.substring(pos, pos + length)))
            pos += length
            if (pos >= packed.length) return index
            length = packed[pos].code
        }
    }

    private fun unmask(part: String): CharArray {
        val chars = part.toCharArray()
        // One-character segments are XORed with 0x54 before decoding.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x54).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        // Each character is XORed with key xor a mask that repeats every seven positions.
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 29
                1 -> 72
                2 -> 33
                3 -> 127
                4 -> 64
                5 -> 60
                else -> 84
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
