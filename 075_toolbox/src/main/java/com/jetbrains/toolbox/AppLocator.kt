/*
 * Finds installed app entries under a home directory and builds an AppItem for each. findApps
 * walks three directory levels and passes every installer directory to loadApp. loadApp returns
 * null to reject an entry and otherwise returns the built item, and findApp uses the same loader
 * for one revision. Names and messages come from a string table that the companion object fills
 * once at class load.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7
import java.io.File
import java.nio.file.Files

class AppLocator(private val home: File) {

    companion object {
        // Message and name table, unpacked once from two packed sources
        @Suppress("UNCHECKED_CAST")
        private val strings = arrayOfNulls<String>(27).also { table ->
            val next = unpack("", 3, 82, table, 0)
            unpack("", 50, 30, table, next)
        } as Array<String>

        // Each chunk is preceded by its length; the first chunk length is given separately
        private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            // Fills table from start onward and returns the next free slot, so the second call's
            // entries follow the first's. pos starts at -1 so that the first increment lands on 0,
            // and later increments step over the length character before each chunk.
            var slot = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                table[slot++] = decode(key, mask(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) return slot
                length = packed[pos].code
            }
        }

        private fun mask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Only single-character chunks get this extra XOR before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x18).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt repeats every 7 characters. For example, index 8 gives 8 % 7 = 1, so
                // that character is XORed with key xor 53.
                val salt = when (i % 7) {
                    0 -> 127
                    1 -> 53
                    2 -> 34
                    3 -> 84
                    4 -> 48
                    5 -> 46
                    else -> 24
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun findApps(): List<AppItem> {
        return buildList {
            // The walk goes from the index directory to child directories, then to channel
            // directories, then to installer directories, and non-directories are ignored at each
            // level.
            val indexDir = home.resolve(strings[21])
            val index = indexDir.listFiles()
            W7.i.a("${strings[1]}$indexDir ${index.joinToString()}")
            for (child in index) if (child.isDirectory) {
                val channels = child.listFiles()
                W7.i.a("${strings[18]}$child")
                for (channel in channels) if (channel.isDirectory) {
                    val installers = channel.listFiles()
                    W7.i.a("${strings[13]}${installers.joinToString()}")
                    // One installer name from the table is skipped. Each other directory is loaded
                    // with its channel directory's name, and null results are not added.
                    for (installer in installers) if (installer.name != strings[23] && installer.isDirectory) {
                        loadApp(channel.name, installer.path)?.let(this::add)
                    }
                }
            }
        }
    }

    fun findApp(channel: ChannelLocation, revisionId: String, platform: ItemId): AppItem? {
        return loadApp(channel.channelId, revisionId)
    }

    private fun loadApp(channel: String, revisionId: String): AppItem? {
        val appFile = AppItem.factory.resolveFile(revisionId).toPath()

        if (!Files.exists(appFile) || !Files.isRegularFile(appFile)) {
            W7.i.a("${strings[6]}$revisionId")
            return null
        }

        // The limit is 5 * 1024 * 1024 = 5,242,880 bytes, so a 6,000,000-byte file is rejected
        // before it is read.
        if (Files.size(appFile) > 5 * 1024 * 1024) {
            W7.i.a("${strings[4]}${appFile.toAbsolutePath()}")
            return null
        }

        val tree = NodeFileStore.readTree(appFile.toFile())
        if (!tree.d()) {
            W7.i.a("${strings[10]}${appFile.toAbsolutePath()}")
            return null
        }

        // coveredPath stays the revision path unless, on macOS, the version value matches one of
        // two table entries.
        var coveredPath = revisionId
        if (OsInfo.current.isMac()) {
            val item = ItemId(JsonUtils.toObjectOrEmpty(tree))
            if (item.versionInfo.value == strings[3] ||
                    item.versionInfo.value == strings[5]) {
                // If getSingleFile throws, the entry is dropped only for one version value. For
                // other values, coveredPath keeps the revision path and loading continues.
                try {
                    coveredPath = getSingleFile(File(coveredPath)).absolutePath
                } catch (t: Throwable) {
                    when (item.versionInfo.value) {
                        strings[0] -> {
                            W7.i.a("${strings[25]}${item.serialized}")
                            return null
                        }
                    }
                }
            }
        }

        val app = AppItem.factory.create(
                JsonUtils.toObjectOrEmpty(tree),
                revisionId,
                coveredPath,
                channel,
        )

        if (!app.isComplete()) {
            W7.i.a("${strings[2]}${appFile.toAbsolutePath()}")
            return null
        }

        W7.i.a("${strings[15]}$revisionId $app")
        return app
    }
}
