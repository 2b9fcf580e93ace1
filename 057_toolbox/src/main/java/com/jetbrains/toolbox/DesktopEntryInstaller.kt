/*
 * Installs the desktop entry: installFromResources copies a bundled resource to the desktop file
 * path, makes sure the cache directory exists, and then calls installDesktopEntries. That method
 * builds fixed required and optional fields, writes them through DesktopEntryHandler and runs a
 * helper with a timeout. All fixed texts come from a string table decoded once in the init block.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

object DesktopEntryInstaller {

    // String table, decoded once when the object is initialised
    private val strings: Array<String>

    /**
     * Decodes the same chunked format as the other table, with 44 entries across two encoded
     * strings, each with its own key.
     */
    init {
        val table = arrayOfNulls<String>(44)
        var index = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 4
        var position = -1
        var key = 59
        var lastPart = false
        while (true) {
            position++
            table[index++] = decodeChunk(key, unmaskShortChunk(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < length) {
                chunkLength = encoded[position].code
                continue
            }
            if (lastPart) break
            encoded = ""
            length = encoded.length
            chunkLength = 4
            position = -1
            key = 44
            lastPart = true
        }
        @Suppress("UNCHECKED_CAST")
        val decoded = table as Array<String>
        strings = decoded
    }

    fun installDesktopEntries(dir: File, minimized: Boolean) {
        val script = File(dir, strings[32]).absolutePath
        // Uses the environment variable strings[11] when it is set, otherwise the runtime
        // directory, followed by one of two suffixes chosen by minimized.
        val execCommand = "${System.getenv(strings[11]) ?: AppPaths.runtimeDir.absolutePath}${if (minimized) strings[19] else strings[41]}"
        val icon = AppPaths.configDir.resolveFile(strings[3])
        val desktopEntryFields = mapOf(
            strings[2] to icon.absolutePath,
            strings[16] to execCommand,
            strings[12] to strings[29],
            strings[22] to strings[33],
            strings[10] to strings[38],
            strings[42] to strings[35],
            strings[43] to strings[39],
            strings[20] to strings[23],
            strings[5] to strings[4],
            strings[30] to strings[17]
        )
        // These are optional fields, so values already in an existing file are kept.
        val customizableFields = mapOf(
            strings[13] to strings[15],
            strings[34] to strings[28],
            strings[25] to strings[18],
            strings[6] to strings[24]
        )
        DesktopEntryHandler.writeDesktopFile(script, desktopEntryFields, customizableFields)
        Logger.info("${strings[36]}$script")
        Logger.info(strings[14])
        // A missing executable is fatal; any failure is only logged
        try {
            val updateDesktopDatabase = AppPaths.findExecutable(strings[9])
                ?: logFatalErrorAndCrash(strings[1])
            // Passes three fixed arguments; errors thrown while looking up or running the helper
            // are caught below and logged.
            ProcessRunner.executeWithTimeout(updateDesktopDatabase, listOf(strings[21], strings[31], strings[8]))
        } catch (t: Throwable) {
            Logger.error(t, strings[37])
        }
    }

    fun installFromResources() {
        with(File(DesktopEntryHandler.desktopFilePath)) {
            try {
                // A failed copy is logged and does not stop the install steps that follow.
                this@DesktopEntryInstaller.javaClass.getResourceAsStream(strings[26]).use { inputStream ->
                    outputStream().use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
            } catch (t: Throwable) {
                Logger.error(t, strings[40])
            }
        }

        val cacheDir = AppPaths.cacheDir
        if (!cacheDir.exists()) cacheDir.mkdirs()

        // Always installs non-minimized, then runs the helper once more through
        // DesktopEntryHandler.
        installDesktopEntries(cacheDir, false)
        DesktopEntryHandler.deleteDesktopEntry()
    }

    private fun unmaskShortChunk(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only a single-char chunk gets this extra XOR before decodeChunk.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x34).toChar()
        }
        return chars
    }

    private fun decodeChunk(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 61
                1 -> 26
                2 -> 75
                3 -> 19
                4 -> 58
                5 -> 62
                else -> 52
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
