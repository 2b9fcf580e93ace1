/*
 * Scans three folder levels under the home folder (channel, product, version) and turns each
 * version directory into an InstalledTool by reading a JSON document from the file resolved for
 * that path. Each candidate that is missing, over 5 MiB, rejected by Ze() or incomplete is logged
 * and skipped. On macOS, the tool folder may be replaced by a canonical path for some signature
 * names. Folder names and log prefixes come from STRINGS, which the companion builds once.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.Za.ZVk

class ToolScanner(private val home:File) {

    /**
     * The result follows listFiles order, which is unsorted, and is empty when no tool loads.
     */
    fun scanTools() : List<InstalledTool> {
        val tools = mutableListOf<InstalledTool>()
        val salamander = FileUtils.child(home, STRINGS[13])
        val channels = salamander.listFiles()
        ZVk.Zd.Za("${STRINGS[0]}$salamander ${channels.joinToString()}")
        for (channel in channels) {
            if (!channel.isDirectory) continue

            val products = channel.listFiles()
            ZVk.Zd.Za("${STRINGS[24]}$channel")
            for (product in products) {
                if (!product.isDirectory) continue

                val versions = product.listFiles()
                ZVk.Zd.Za("${STRINGS[1]}${versions.joinToString()}")
                for (version in versions) {
                    // One entry name at this level is skipped by name, before the directory test.
                    if (version.name == STRINGS[21]) continue

                    if (!version.isDirectory) continue

                    val productName = product.name
                    // The product folder's name, not the channel folder's, is passed as channelId,
                    // and the version path becomes the tool id.
                    loadTool(channelId = productName, toolPath = version.path)?.let { tools.add(it) }
                }
            }
        }

        return tools
    }

    /**
     * Delegates to loadTool with the channel's id; toolFolder is used as the tool path.
     */
    fun findTool(channel: ChannelDescriptor, toolFolder: String, product: ProductInfo): InstalledTool? {
        return loadTool(channel.channelId, toolFolder)
    }

    /**
     * Checks run cheapest first (existence, size, parse, completeness), and each failure logs and
     * returns null.
     */
    private fun loadTool(channelId: String, toolPath: String): InstalledTool? {
        val p = InstalledTool.EMPTY.resolveFile(toolPath).toPath()

        if (!Files.exists(p) || !Files.isRegularFile(p)) {
            ZVk.Zd.Za("${STRINGS[17]}$toolPath")
            return null
        }

        // The limit is 5 * 1024 * 1024 = 5,242,880 bytes, so a file of exactly that size still
        // loads.
        if (Files.size(p) > 5 * 1024 * 1024) {
            ZVk.Zd.Za("${STRINGS[14]}${p.toAbsolutePath()}")
            return null
        }

        val json = FileDocumentStore.readDocument(p.toFile())
        if (!json.Ze()) {
            ZVk.Zd.Za("${STRINGS[16]}${p.toAbsolutePath()}")
            return null
        }

        var realToolPath = toolPath
        if (PlatformInfo.PlatformChecks.isMac()) {
            val product = ProductInfo(json.toObject())
            if (product.signature.name == STRINGS[5] || product.signature.name == STRINGS[20]) {
                try {
                    val canonicalToolPath = FileUtils.canonical(File(realToolPath))
                    realToolPath = canonicalToolPath.absolutePath
                } catch (e: Throwable) {
                    if (product.signature.name == STRINGS[18]) {
                        ZVk.Zd.Za("${STRINGS[3]}${product.serialize()}")
                        return null
                    }
                }
            }
        }
        // toolId keeps the scanned path while toolFolder may hold the canonical one, so on macOS
        // the two can differ.
        val fromJson = InstalledTool.EMPTY.create(json.toObject(), toolId = toolPath, toolFolder = realToolPath, toolChannelId = channelId)
        if (!fromJson.isComplete()) {
            ZVk.Zd.Za("${STRINGS[23]}${p.toAbsolutePath()}")
            return null
        }
        ZVk.Zd.Za("${STRINGS[15]}$toolPath $fromJson")
        return fromJson
    }

    companion object {
        /**
         * Filled once in init with 27 slots; indices used above must stay below 27.
         */
        private val STRINGS: Array<String>

        // Decodes the class's string table from two encoded segments, each chunk prefixed by its length.
        init {
            val strings = Array(27) { "" }
            var count = 0
            var data = ""
            var length = data.length
            // The first chunk length is fixed; each later length is read from the char after a
            // chunk, which offset++ then skips.
            var chunkLength = '\u0017'.code
            var offset = -1
            var key = 23
            var secondSegment = false
            while (true) {
                offset++
                strings[count++] = decode(key, keyChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                // When the first segment is used up, the loop restarts once with the second
                // segment's settings, then stops.
                if (secondSegment) break
                secondSegment = true
                data = ""
                length = data.length
                chunkLength = '\u000e'.code
                offset = -1
                key = 33
            }
            STRINGS = strings
        }

        private fun keyChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every 7 chars; for example, index 8 gives 8 % 7 = 1, so mask 54,
                // xored with key.
                val mask = when (index % 7) {
                    0 -> 35
                    1 -> 54
                    2 -> 115
                    3 -> 60
                    4 -> 122
                    5 -> 22
                    else -> 106
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

}
