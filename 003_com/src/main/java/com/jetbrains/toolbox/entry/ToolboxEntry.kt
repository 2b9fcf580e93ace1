/*
 * Starts the application in order: it configures tinylog, archives an oversized error file, passes
 * startup and environment details to W7.i, then initializes the tray host and returns it as a
 * ToolboxPump. If the tray fails, it returns null. Configuration keys, values, paths and messages
 * come from a 35-entry string table that fillTable fills from two encoded literals when the object
 * loads. It shares FileWithBackupWriter's mode: the value read at the start limits the environment
 * dump and is raised by one after startup when tokens exist.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.CommandLineArgs
import com.jetbrains.toolbox.EncodedContent
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.ToolboxDirectory
import com.jetbrains.toolbox.interop.nativegui.NativePumpHost
import com.jetbrains.toolbox.interop.nativegui.TrayHelper
import kotlin.b.te
import org.tinylog.a.W7
import org.tinylog.configuration.Configuration

object ToolboxEntry {

    private val strings: Array<String>

    // decodes the encoded string table
    init {
        val table = Array(35) { "" }
        // fillTable returns the next free slot, so the second literal continues where the first
        // stopped, using its own key.
        val index = fillTable(table, 0, "", 12, 63)
        fillTable(table, index, "", 7, 112)
        strings = table
    }

    @JvmStatic
    fun startToolbox(args: Array<String>): ToolboxPump? {
        val commandLineArgs = CommandLineArgs(args)

        val appLogFile = "${System.getProperty(strings[7])}${strings[14]}"
        val logSize = strings[26]
        val mode = FileWithBackupWriter.getMode()
        // All settings are applied before the error-file backup and before any W7 call.
        Configuration.set(strings[16], strings[34])
        Configuration.set(strings[20], strings[11])
        Configuration.set(strings[0], logSize)
        Configuration.set(strings[4], appLogFile)
        Configuration.set(strings[28], FileUtils.resolveFile(ToolboxDirectory.directory, strings[25]).absolutePath)
        Configuration.set(strings[32], strings[21])

        try {
            val appErr = FileUtils.resolveFile(ToolboxDirectory.directory, strings[12])
            val err = appErr.absolutePath
            // The error file is archived under the same size limit as the app log. Failures are
            // passed to W7.i.c and startup continues.
            val doBackupAndTruncateErrFile = FileWithBackupWriter.backupIfNeeded(logSize, err)

            if (doBackupAndTruncateErrFile) {
                appErr.delete()
            }

        } catch (e: Throwable) {
            W7.i.c(e, strings[18])
        }


        // Verbose mode adds three more entries, one of them pointing at the same appLogFile.
        if (commandLineArgs.isVerboseLogging) {
            Configuration.set(strings[27], strings[33])
            Configuration.set(strings[9], appLogFile)
            Configuration.set(strings[2], strings[23])
        }

        W7.i.b(strings[8])
        W7.i.b(strings[1])
        W7.i.b("${strings[6]}${System.getProperty(strings[13])}${strings[15]}${
            try {
                System.getProperty(strings[30])
            } catch (e: Throwable) {
                ""
            }
        }")
        W7.i.b("${strings[24]}${PlatformInfo.getDataDir().absolutePath}")
        W7.i.b(strings[5])

        // If a name contains SECRET or PASSWORD in any case, for example DB_Password, its value is
        // shown as six asterisks.
        val sensitiveVariableRE = Regex("SECRET|PASSWORD", RegexOption.IGNORE_CASE)
        try {
            val iterator = te.a(System.getenv()).entries.iterator()
            while (iterator.hasNext()) {
                val (name, value) = iterator.next()
                W7.i.b("$name${strings[17]}${if (sensitiveVariableRE.containsMatchIn(name)) "******" else value}")
                // With mode 0, only the first entry is written.
                if (mode == 0) break
            }
        } catch (e: Throwable) {
            W7.i.c(e)
        }

        W7.i.b(strings[29])
        // If the tray fails, startup ends with null after the error is passed to W7.i.d.
        val application: NativePumpHost = try {
            TrayHelper.initialize(commandLineArgs)
        } catch (e: Throwable) {
            W7.i.d(e, strings[3] + e.message)
            return null
        }
        W7.i.b(strings[22])
        // The cast throws if the host is not a ToolboxPump.
        val pump = application as ToolboxPump
        if (EncodedContent.getTokens() != null) {
            // This uses the mode read at the start, so 47 becomes 48 even if mode changed in the
            // meantime.
            FileWithBackupWriter.setMode(mode + 1)
        }

        return pump
    }

    private fun fillTable(table: Array<String>, startIndex: Int, encoded: String, firstChunkLength: Int, key: Int): Int {
        var index = startIndex
        var chunkLength = firstChunkLength
        var position = -1
        while (true) {
            position++
            table[index++] = decode(key, mask(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position >= encoded.length) return index
            // The char after each chunk gives the next chunk's length.
            chunkLength = encoded[position].code
        }
    }

    private fun mask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // Only single-char chunks get the extra xor with 0x2a.
            chars[0] = (chars[0].code xor 0x2a).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 69
                1 -> 15
                2 -> 94
                3 -> 71
                4 -> 34
                5 -> 56
                else -> 42
            }
            // Each char is xored with key xor salt. At i=0, key 63 gives 63 xor 69 = 122, and key
            // 112 gives 112 xor 69 = 53.
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
