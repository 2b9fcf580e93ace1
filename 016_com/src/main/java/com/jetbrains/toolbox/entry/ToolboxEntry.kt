/*
 * Starts the application. It parses the arguments, sets logging configuration entries through
 * WZ.a, and rotates the previous log with FileWithBackupWriter.backupIfNeeded. It then logs
 * startup details and environment variables and creates the tray app. Texts and keys come from a
 * 35-entry string table decoded in the object's init block. No failure escapes: app-creation
 * errors are logged, other errors are printed to standard error, and null is returned in both
 * cases.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ArgumentParser
import com.jetbrains.toolbox.DataDirectory
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.PlatformInfo
import com.jetbrains.toolbox.interop.nativegui.NativePump
import com.jetbrains.toolbox.interop.nativegui.TrayBootstrap
import kotlin.b.te
import org.tinylog.a.W8
import org.tinylog.configuration.WZ

object ToolboxEntry {
    @JvmStatic
    fun startToolbox(args: Array<String>): ToolboxPump? {
        try {
            val argParser = ArgumentParser(args)

            // Built once; used here and again in the help branch.
            val compatLinuxClient = System.getProperty(strings[6]) + strings[10]

            WZ.a(strings[27], strings[29])
            WZ.a(strings[28], strings[23])
            WZ.a(strings[30], strings[16])
            WZ.a(strings[7], compatLinuxClient)
            // DataDirectory must resolve here; if it throws, the outer catch returns null.
            WZ.a(strings[3], FileUtils.resolveChild(DataDirectory.getFile(), strings[0]).absolutePath)
            WZ.a(strings[21], strings[17])

            // Rotation errors are logged and startup continues.
            runCatching {
                val logFile = FileUtils.resolveChild(DataDirectory.getFile(), strings[8])

                val deleteCurrentLog = FileWithBackupWriter.backupIfNeeded(
                    strings[16],
                    logFile.absolutePath
                )

                if (deleteCurrentLog) {
                    logFile.delete()
                }

            }.onFailure {
                W8.i.c(it, strings[24])
            }

            // With the help flag, three more entries are set, one reusing compatLinuxClient.
            if (argParser.hasHelp()) {
                WZ.a(strings[14], strings[34])
                WZ.a(strings[18], compatLinuxClient)
                WZ.a(strings[11], strings[2])
            }

            W8.i.b(strings[5])
            W8.i.b(strings[26])
            // If reading the second property throws, an empty string is used so the line is still
            // logged.
            W8.i.b(strings[22] + System.getProperty(strings[32]) + strings[19] + runCatching {
                System.getProperty(
                    strings[12]
                )
            }.getOrElse { "" })
            W8.i.b(strings[31] + PlatformInfo.getBaseDirectory().absolutePath)
            W8.i.b(strings[15])

            // Keys matching SECRET or PASSWORD in any case, such as DB_Password, have their values
            // written as ****** instead of the real value.
            val sensitiveVariableRE = Regex("SECRET|PASSWORD", RegexOption.IGNORE_CASE)
            // If reading or logging the environment fails, the error is logged and startup
            // continues.
            runCatching {
                (te.a(System.getenv()) as Map<String, String>).forEach { (key, value) ->
                    W8.i.b("$key${strings[33]}${if (sensitiveVariableRE.containsMatchIn(key)) "******" else value}")
                }
            }.onFailure {
                W8.i.c(it)
            }

            W8.i.b(strings[9])

            // On a creation failure, the message is logged and startup ends with null.
            val application: NativePump = try {
                TrayBootstrap.createApp(argParser)
            } catch (t: Throwable) {
                W8.i.d(t, strings[4] + t.message)
                return null
            }

            W8.i.b(strings[20])

            // If the app is not a ToolboxPump, the cast throws; the outer catch prints the error
            // and null is returned.
            return application as ToolboxPump
        } catch (t: Throwable) {
            t.printStackTrace()
        }

        return null
    }

    /**
     * Filled by the init block below when the object is initialized, before startToolbox can run.
     */
    private val strings: Array<String>

    private fun toXorChars(input: String): CharArray {
        val out = input.toCharArray()
        if (out.size < 2) out[0] = (0x4e xor out[0].code).toChar()
        return out
    }

    /**
     * Uses the same position-mod-7 key scheme as FileWithBackupWriter, with its own constants.
     */
    private fun decodeString(secret: Int, src: CharArray): String {
        for (i in src.indices) {
            var keyChar = secret
            when (i % 7) {
                0 -> {
                    keyChar = keyChar xor 0x2a
                }

                1 -> {
                    keyChar = keyChar xor 0x16
                }

                2 -> {
                    keyChar = keyChar xor 0x51
                }

                3 -> {
                    keyChar = keyChar xor 0x68
                }

                4 -> {
                    keyChar = keyChar xor 0x1d
                }

                5 -> {
                    keyChar = keyChar xor 0x41
                }

                else -> {
                    keyChar = keyChar xor 0x4e
                }
            }
            src[i] = (src[i].code xor keyChar).toChar()
        }
        return String(src).intern()
    }

    init {
        // Decodes the string table from two blobs; each chunk is preceded by a char holding its length
        val result = Array(35) { "" }
        var outIndex = 0
        var blob = ""
        var length = blob.length
        var chunkLength = 11
        // Starts one before the data so the pre-increment lands on the first chunk's first char.
        var pos = -1
        // Key seed for the first blob; the second blob uses its own seed.
        var tag = 84
        var secondBlob = false

        while (true) {
            pos++
            result[outIndex++] = decodeString(tag, toXorChars(blob.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos < length) {
                chunkLength = blob[pos].code
                continue
            }

            // When the first blob runs out, the loop restarts once on a second blob with a new
            // first length and seed. Running out again ends the loop.
            if (secondBlob) {
                break
            }

            secondBlob = true
            blob = ""
            length = blob.length
            chunkLength = 3
            pos = -1
            tag = 124
        }

        strings = result
    }
}
