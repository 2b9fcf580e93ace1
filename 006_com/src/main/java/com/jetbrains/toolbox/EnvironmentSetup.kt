/*
 * Writes desktop integration for the application. configure gathers pairs of table strings through
 * p8.b and p8.a and hands them, with an icon path, to AppContext.writeDesktopEntries. It then
 * looks up an executable with AppPaths and passes it to FileCopier.execute. installBundle copies a
 * bundled resource to AppContext.iconFolderPath, makes sure the install directory exists, calls
 * configure with minimized set to false, then calls AppContext.refresh. All text comes by position
 * from the companion's table, which is built once when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.b.p8
import kotlin.b.pM
import org.tinylog.kotlin.Logger

class EnvironmentSetup private constructor() {
    fun configure(dir: File, minimized: Boolean) {
        val iconPath = File(dir, strings[36]).absolutePath

        // When the environment variable is set, it replaces the install data directory as the
        // prefix; minimized only chooses which table suffix is appended.
        val prefix = System.getenv(strings[40]) ?: AppPaths.installDataDir.absolutePath
        val exec = prefix + (if (minimized) strings[41] else strings[4])

        val execWrapper = AppPaths.binDir.run {
            FileUtils.resolveChild(this, strings[12])
        }.absolutePath

        val desktopEntry = p8.b(
            strings[33] to execWrapper,
            strings[15] to exec,
            strings[7] to strings[13],
            strings[27] to strings[26],
            strings[8] to strings[11],
            strings[16] to strings[19],
            strings[31] to strings[14],
            strings[1] to strings[17],
            strings[38] to strings[29],
            strings[25] to strings[43]
        )

        val desktopActions = p8.a(
            strings[42] to strings[20],
            strings[2] to strings[10],
            strings[18] to strings[9],
            strings[34] to strings[21]
        )

        AppContext.writeDesktopEntries(iconPath, desktopEntry, desktopActions)

        Logger.info(strings[5] + iconPath)
        Logger.info(strings[0])

        // Inside runCatching, a missing executable or a failing call is only logged, so configure
        // still returns normally.
        runCatching {
            val desktopFile = AppPaths.findExecutable(strings[35])
                ?: Dialogs.fatalError(strings[30])

            FileCopier.execute(desktopFile,
                pM.b(strings[24], strings[23], strings[32])
            )
        }.onFailure { error ->
            Logger.error(error, strings[6])
        }
    }

    fun installBundle() {
        val iconFile = File(AppContext.iconFolderPath)

        // A failed resource copy is only logged; directory creation and configure still run
        // afterwards.
        runCatching {
            javaClass.getResourceAsStream(strings[39]).use { src ->
                iconFile.outputStream().use { dest ->
                    src.copyTo(dest)
                }
            }
        }.onFailure { error ->
            Logger.error(error, strings[22])
        }

        val installDir = AppPaths.toolboxDir
        if (!installDir.exists()) {
            installDir.mkdirs()
        }

        // minimized is fixed to false here, so exec always gets the non-minimized suffix.
        configure(installDir, false)
        AppContext.refresh()
    }

    companion object {
        /**
         * Every index used above must be below the table size of 44.
         */
        private val strings: Array<String> = decodeTable()

        // Unpacks the string table: two packed sources, each split into length-prefixed chunks.
        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(44)
            var count = 0
            var source = ""
            var sourceLength = "".length
            var chunkLength = '5'.code
            var offset = -1
            var key = 115
            var lastPart = false
            // Each pass decodes one chunk. When the first source runs out, the variables are reset
            // for a second source with its own key and first chunk length, and lastPart ends the
            // loop once that source is used up too.
            while (true) {
                offset++
                val chunk = source.substring(offset, offset + chunkLength)
                table[count++] = decryptString(key, prepareChars(chunk))
                offset += chunkLength
                if (offset < sourceLength) {
                    // The character after each chunk holds the next chunk's length; the offset++
                    // at the top of the loop then skips past it.
                    chunkLength = source[offset].code
                    continue
                }
                if (lastPart) {
                    break
                }
                source = ""
                sourceLength = "".length
                chunkLength = '\r'.code
                offset = -1
                key = 87
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun prepareChars(value: String): CharArray =
            value.toCharArray().apply {
                // A one-character chunk gets an extra XOR with 3 before the main decode.
                if (size < 2) {
                    this[0] = (this[0].code xor 3).toChar()
                }
            }

        private fun decryptString(key: Int, encrypted: CharArray): String {
            encrypted.forEachIndexed { idx, char ->
                val mask = when (idx % 7) {
                    0 -> 23
                    1 -> 112
                    2 -> 112
                    3 -> 123
                    4 -> 82
                    5 -> 80
                    else -> 3
                }
                encrypted[idx] = ((key xor mask) xor char.code).toChar()
            }
            // intern makes equal decoded strings share one instance.
            return String(encrypted).intern()
        }
    }
}
