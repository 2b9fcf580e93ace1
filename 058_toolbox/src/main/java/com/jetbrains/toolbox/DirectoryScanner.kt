/*
 * Finds and loads product descriptors stored under a metadata folder inside `home`.
 * `listInstalled` walks three folder levels: product, then qualifier, then entry. For each entry
 * folder it calls `loadDescriptor`, with the qualifier folder's name as the channel.
 * `findDescriptor` loads a single path directly. `loadDescriptor` returns null at each failed
 * check (missing, too large, unparsable, missing a macOS content folder, incomplete), so callers
 * only see usable descriptors.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import java.io.File
import java.nio.file.Files
import org.tinylog.a.W7

class DirectoryScanner(
    private val home: File
) {
    companion object {
        private val strings: Array<String> = decodeStrings()

        // String table, stored XOR-encoded in length-prefixed chunks split over two segments
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(27)
            var count = 0
            // The first segment's returned count is where the second segment starts writing in the
            // same table.
            count = decodeSegment("", '\b', 26, table, count)
            decodeSegment("", '\u0004', 66, table, count)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun decodeSegment(data: String, firstLength: Char, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var chunkLength = firstLength.code
            var index = 0
            while (true) {
                // Chunk lengths are stored in the data: the character after each chunk gives the
                // next length. Decoding stops once the index reaches the end of the data.
                table[count++] = decode(key, unmask(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= data.length) return count
                chunkLength = data[index].code
                index++
            }
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // A one-character chunk gets an extra fixed XOR before the position-based pass.
                chars[0] = (chars[0].code xor 0x46).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles every seven positions, so index 9 uses the same mask as index 2.
                val mask = when (i % 7) {
                    0 -> 41
                    1 -> 89
                    2 -> 75
                    3 -> 92
                    4 -> 4
                    5 -> 35
                    else -> 70
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun listInstalled(): List<ProductDescriptor> {
        val metaDirPath = home.resolveChild(strings[5])
        val metaRootFiles = metaDirPath.listFiles()
        val output = mutableListOf<ProductDescriptor>()

        W7.i.a("${strings[23]}$metaDirPath ${metaRootFiles.joinToString()}")

        for (productPathName in metaRootFiles) {
            if (productPathName.isDirectory) {
                val productQualifierNames = productPathName.listFiles()

                W7.i.a("${strings[24]}$productPathName")
                for (productQualifier in productQualifierNames) {
                    if (productQualifier.isDirectory) {
                        val entryPaths = productQualifier.listFiles()
                        W7.i.a("${strings[11]}${entryPaths.joinToString()}")
                        for (entryPath in entryPaths) {
                            // One entry name is skipped, and so are plain files. Only the
                            // remaining folders are passed on as descriptor paths.
                            if (entryPath.name != strings[12] && entryPath.isDirectory) {
                                // The channel is the qualifier folder's name (the middle level),
                                // not the product folder's name.
                                val channelName = productQualifier.name
                                val descriptor = loadDescriptor(channelName, entryPath.path)
                                descriptor?.let { output.add(it) }
                            }
                        }
                    }
                }
            }
        }

        return output
    }

    fun findDescriptor(
        channel: ChannelLocation,
        filePath: String,
        entry: ProductEntry,
    ): ProductDescriptor? {
        // The channel id becomes the descriptor's qualifier.
        val output = loadDescriptor(channel.channelId, filePath)

        return output
    }

    private fun loadDescriptor(channelQualifier: String, filePath: String): ProductDescriptor? {
        // The existence, type and size checks all run on the path returned by `sanitizeFile`, not
        // on the raw `filePath`.
        val safeFile = ProductDescriptor.sanitizeFile(filePath).toPath()
        if (!Files.exists(safeFile) || !Files.isRegularFile(safeFile)) {
            W7.i.a("${strings[4]}$filePath")
            return null
        }

        // The limit is 5 × 1024 × 1024 = 5,242,880 bytes. Because the check uses `>`, a file of
        // exactly that size is still read.
        val limit = 5 * 1024 * 1024
        if (Files.size(safeFile) > limit) {
            W7.i.a("${strings[6]}${safeFile.toAbsolutePath()}")
            return null
        }

        val descParsed = ConfigFileStore.readTree(safeFile.toFile())
        if (!descParsed.d()) {
            W7.i.a("${strings[3]}${safeFile.toAbsolutePath()}")
            return null
        }

        var contentDir = filePath
        // On macOS, two kinds of entry keep their content in a single child folder, so that folder
        // becomes the content directory.
        if (CompatInfo.instance.isMac()) {
            val entry = ProductEntry((descParsed as fN).castObject())
            val kind = entry.settings.kind
            if (kind == strings[18] || entry.settings.kind == strings[17]) {
                try {
                    contentDir = findSingleChild(File(contentDir)).absolutePath
                } catch (e: Throwable) {
                    // Only one kind drops the descriptor when the child lookup throws. For the
                    // other kinds, `contentDir` stays as `filePath` and loading continues.
                    if (entry.settings.kind == strings[8]) {
                        W7.i.a("${strings[20]}${entry.serialized}")
                        return null
                    }
                }
            }
        }

        // The original `filePath` and the possibly changed `contentDir` are both passed on, so a
        // descriptor can point to two different places.
        val output = ProductDescriptor.createDescriptor((descParsed as fN).castObject(), filePath, contentDir, channelQualifier)

        if (!output.isComplete()) {
            W7.i.a("${strings[13]}${safeFile.toAbsolutePath()}")
            return null
        }

        W7.i.a("${strings[7]}$filePath $output")
        return output
    }
}
