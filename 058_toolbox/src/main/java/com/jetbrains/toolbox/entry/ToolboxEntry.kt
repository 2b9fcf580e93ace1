/*
 * Starts the application: it sets a series of values through WY.a from a string table filled once
 * when the object loads, zips a previous log file if needed, writes start-up details and the
 * environment through W7.i, and then creates the tray service. The table is filled by two calls
 * that each unpack one packed block, and the second continues at the slot the first returned.
 * startToolbox returns the created pump, or null when creating it throws.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.Charsets
import com.jetbrains.toolbox.CommandLineArgs
import com.jetbrains.toolbox.DataDirectory
import com.jetbrains.toolbox.FileCopier
import com.jetbrains.toolbox.interop.bridge.TrayService
import kotlin.b.te
import org.tinylog.a.W7
import org.tinylog.configuration.WY

object ToolboxEntry {

    // masked string table, decoded once when the object is loaded
    private val STRINGS = Array(35) { "" }

    init {
        // Each block has its own key and first chunk length, and the second block's strings land
        // directly after the first's.
        val next = unpackStrings(0, "", 14, 107)
        unpackStrings(next, "", 7, 12)
    }

    @JvmStatic
    fun startToolbox(args: Array<String>): ToolboxPump? {
        val commandLineArgs = CommandLineArgs(args)

        // This combined value is passed twice below, once always and once only when the flag is
        // set.
        val sharedSetting = "${System.getProperty(STRINGS[4])}${STRINGS[21]}"
        // This string is both set through WY.a and used as the size argument of backupIfNeeded
        // below.
        val level = STRINGS[30]
        WY.a(STRINGS[33], STRINGS[19])
        WY.a(STRINGS[9], STRINGS[26])
        WY.a(STRINGS[1], level)
        WY.a(STRINGS[11], sharedSetting)
        WY.a(STRINGS[29], FileCopier.resolveChild(DataDirectory.getDirectory(), STRINGS[27]).absolutePath)
        WY.a(STRINGS[31], STRINGS[34])

        try {
            // A failed backup is only logged, and start-up continues.
            val previousLogFile = FileCopier.resolveChild(DataDirectory.getDirectory(), STRINGS[0])
            if (FileWithBackupWriter.backupIfNeeded(level, previousLogFile.absolutePath)) {
                previousLogFile.delete()
            }
        } catch (t: Throwable) {
            W7.i.c(t, STRINGS[22])
        }

        // Three further settings are added only when hasFlagA reports true.
        if (commandLineArgs.hasFlagA()) {
            WY.a(STRINGS[5], STRINGS[17])
            WY.a(STRINGS[2], sharedSetting)
            WY.a(STRINGS[10], STRINGS[23])
        }

        W7.i.b(STRINGS[18])
        W7.i.b(STRINGS[13])
        // Reading this property can throw, so the catch yields an empty string and the line is
        // still written.
        W7.i.b("${STRINGS[6]}${System.getProperty(STRINGS[3])}${STRINGS[32]}${try {
            System.getProperty(STRINGS[7])
        } catch (t: Throwable) {
            ""
        }}")
        W7.i.b("${STRINGS[14]}${Charsets.companion.getConfigDir().absolutePath}")
        W7.i.b(STRINGS[12])
        // Any key containing SECRET or PASSWORD in any case, such as db_Password, has its value
        // written as six asterisks. Other values are written as they are.
        val sensitiveVariableRE = Regex("SECRET|PASSWORD", RegexOption.IGNORE_CASE)
        try {
            // A failure while reading or iterating the environment is logged, and start-up goes
            // on.
            for ((key, value) in te.a(System.getenv())) {
                W7.i.b("$key${STRINGS[24]}${if (sensitiveVariableRE.containsMatchIn(key)) "******" else value}")
            }
        } catch (t: Throwable) {
            W7.i.c(t)
        }
        W7.i.b(STRINGS[25])

        // If creating the tray service throws, the message is logged and null is returned without
        // reaching the final log line.
        val pump = try {
            TrayService.createTrayService(commandLineArgs)
        } catch (t: Throwable) {
            W7.i.d(t, "${STRINGS[20]}${t.message}")
            return null
        }
        W7.i.b(STRINGS[16])
        // The cast throws ClassCastException if the created service is not a ToolboxPump.
        return pump as ToolboxPump
    }

    // decodes the chunks of one packed block into the table, returns the next free slot
    private fun unpackStrings(start: Int, packed: String, firstLength: Int, key: Int): Int {
        var index = start
        var chunkLength = firstLength
        var position = -1
        // Each chunk's length is the char just before it. The loop ends once position reaches the
        // end of the block and returns the next free slot.
        while (true) {
            position++
            STRINGS[index++] = decode(key, unmask(packed.substring(position, position + chunkLength)))
            position += chunkLength
            if (position >= packed.length) {
                return index
            }
            chunkLength = packed[position].code
        }
    }

    /**
     * Only single-char chunks are changed, by XOR with 0x14.
     */
    private fun unmask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x14).toChar()
        }
        return chars
    }

    /**
     * XORs each char with key xor a mask that repeats every 7 positions. With key 107, position 0
     * takes mask 44, so that char is XORed with 71.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val mask = when (position % 7) {
                0 -> 44
                1 -> 78
                2 -> 122
                3 -> 9
                4 -> 89
                5 -> 117
                else -> 20
            }
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
