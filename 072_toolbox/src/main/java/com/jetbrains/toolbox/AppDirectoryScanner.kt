/*
 * Walks a three-level directory tree under a home directory (channel directories, then app
 * directories, then candidate subdirectories) and turns each candidate path into an AppContext.
 * scan drives the walk and collects the results, while loadFor handles one path using a
 * ChannelLocation's channel id. Both go through loadFromPath, which logs and returns null for
 * missing, non-regular, oversized or unparsable files and for incomplete contexts. On macOS,
 * certain platform property values replace the install path with the sole file found in that
 * directory. File names and log text come from a string table built once in the companion object.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W9
import java.io.File
import java.nio.file.Files

class AppDirectoryScanner(private val home: File) {
    fun scan(): List<AppContext> {
        val appsDir = FileUtils.resolveFile(home, strings[25])
        // listFiles returns null when the directory is missing or unreadable; falling back to an
        // empty array makes scan return an empty list instead of throwing.
        val entries = appsDir.listFiles() ?: arrayOf()
        val list = mutableListOf<AppContext>()
        W9.i.a(strings[5] + appsDir + ' ' + entries.joinToString())
        for (channelDir in entries) {
            if (channelDir.isDirectory) {
                val appDirs = channelDir.listFiles() ?: arrayOf()
                W9.i.a(strings[16] + channelDir)
                for (appEntry in appDirs) {
                    if (appEntry.isDirectory) {
                        val candidates = appEntry.listFiles() ?: arrayOf()
                        W9.i.a(strings[4] + candidates.joinToString())
                        for (candidate in candidates) {
                            try {
                                // Only subdirectories pass, and one name from the table is
                                // excluded, so plain files and that entry are skipped.
                                if (!(
                                        (candidate.name != strings[21] && candidate.isDirectory)
                                    )
                                ) continue
                                val loaded =
                                    loadFromPath(appEntry.name, candidate.path)
                                if (loaded != null) {
                                    list.add(loaded)
                                }
                            } catch (t: Throwable) {
                                W9.i.d(t, strings[27] + candidate + strings[0] + appEntry + strings[24] + channelDir)
                            }
                        }
                    }
                }
            }
        }
        return list
    }

    /**
     * Delegates to loadFromPath with the location's channel id, so a single path gets the same
     * checks as entries found by scan.
     */
    fun loadFor(context: ChannelLocation, path: String, versionNumber: Artifact): AppContext? {
        return loadFromPath(context.channelId, path)
    }

    private fun loadFromPath(channelId: String, path: String): AppContext? {
        // The existence, size and parse checks apply to the file returned by
        // AppContext.resolveFile, while path itself is what gets stored.
        val file = AppContext.resolveFile(path).toPath()
        if (!Files.exists(file) || !Files.isRegularFile(file)) {
            W9.i.a(strings[26] + path)
            return null
        }

        // The limit is 5 * 1024 * 1024 = 5,242,880 bytes; a file of exactly that size is still
        // loaded, and one byte more is rejected.
        if (Files.size(file) > 5 * 1024 * 1024) {
            W9.i.a(strings[9] + file.toAbsolutePath())
            return null
        }

        val parsed = TreeFileStore.load(file.toFile())
        // A false result from d() on the parsed store ends the load with a log line and null.
        if (!parsed.d()) {
            W9.i.a(strings[6] + file.toAbsolutePath())
            return null
        }

        // resolvedInstall starts as path and changes only on macOS when the property matches, so
        // elsewhere the install and source paths are equal.
        var resolvedInstall = path
        if (CurrentPlatform.isMac()) {
            val metadata = Artifact(Collections.asObject(parsed))
            val props = metadata.platform.properties
            // props and metadata.platform.properties read the same value; either of two table
            // entries selects the sole-file lookup.
            if (props == strings[23] || metadata.platform.properties == strings[18]) {
                try {
                    val targetDir = File(resolvedInstall)
                    val match = FileUtils.findSoleFile(targetDir)
                    resolvedInstall = match.getAbsolutePath()
                } catch (err: Throwable) {
                    if (metadata.platform.properties == strings[17]) {
                        W9.i.a(strings[13] + metadata.sign())
                        return null
                    }
                }
            }
        }

        // The context receives both the source path and the possibly narrowed install path.
        val appContext = AppContext.create(Collections.asObject(parsed), path, resolvedInstall, channelId)
        if (!appContext.isComplete()) {
            W9.i.a(strings[15] + file.toAbsolutePath())
            return null
        }

        W9.i.a(strings[2] + path + ' ' + appContext)
        return appContext
    }

    companion object {
        // String table, stored as xor-masked chunks in two literals with their own keys
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // Fills 28 slots one chunk at a time. The first chunk's length is preset, and each
            // later length is read from the character just before that chunk. When the first
            // literal runs out, the loop switches once to the second literal, with its own first
            // length and key, and stops after that one.
            val table = arrayOfNulls<String>(28)
            var count = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = 4
            var index = -1
            var key = 23
            var secondPart = false
            while (true) {
                index++
                val chunk = data.substring(index, index + chunkLength)
                table[count++] = decode(key, toChars(chunk))
                index += chunkLength
                if (index < dataLength) {
                    chunkLength = data[index].code
                    continue
                }
                if (secondPart) break
                data = ""
                dataLength = "".length
                chunkLength = 0x16
                index = -1
                key = 15
                secondPart = true
            }
            table as Array<String>
        }

        /**
         * Single-character chunks get an extra xor with 0x7c before decode.
         */
        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7c).toChar()
            }
            return chars
        }

        /**
         * Each character is xored with the key combined with a mask chosen by position mod 7, so
         * position 9 uses the mask for 9 % 7 = 2. The result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 55
                    1 -> 124
                    2 -> 35
                    3 -> 68
                    4 -> 89
                    5 -> 121
                    else -> 124
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
