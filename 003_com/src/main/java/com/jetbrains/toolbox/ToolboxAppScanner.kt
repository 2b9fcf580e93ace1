/*
 * Finds installed applications under a home directory by walking three directory levels (bundles,
 * channels, versions) and turning each version directory's metadata file into an AnalysisResult.
 * scanApps gathers every result, while resolveApp reads one known path with a channel's id. Both
 * go through getBuffer, which returns null on any failed check, so callers simply leave that
 * directory out. getBuffer checks that the file exists and its size, parses it, and on macOS may
 * point the bundle path at a single child folder. It keeps the result only if the result reports
 * itself complete.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W7
import java.io.File
import java.nio.file.Files

class ToolboxAppScanner(private val home: File) {
    fun scanApps(): List<AnalysisResult> {
        // The apps folder comes from AppFileReader using home and a string-table name; its direct
        // children are treated as app bundles.
        val appsFolder = AppFileReader.requestUnfinishedFile(home, stringTable[11])
        val appBundles: Array<File> = appsFolder.listFiles()
        val apps = mutableListOf<AnalysisResult>()
        W7.i.a(stringTable[22] + appsFolder + " " + appBundles.joinToString())
        // Non-directory entries are skipped at every level, and a version folder whose name equals
        // one string-table entry is passed over too.
        for (appBundle in appBundles) {
            if (appBundle.isDirectory) {
                val channels = appBundle.listFiles()
                W7.i.a(stringTable[13] + appBundle)
                for (channel in channels) {
                    if (channel.isDirectory) {
                        val versions: Array<File> = channel.listFiles()
                        W7.i.a(stringTable[10] + versions.joinToString())
                        for (version in versions) {
                            if (version.name != stringTable[12] && version.isDirectory) {
                                // The channel folder's name becomes the result's channel id, and
                                // null results are dropped.
                                getBuffer(channel.name, version.path)?.let {
                                    apps += it
                                }
                            }
                        }
                    }
                }
            }
        }
        return apps
    }

    fun resolveApp(
        channel: AppSource,
        filePath: String,
        appFile: EncodedContent
    ): AnalysisResult? {
        // Only the channel id and filePath decide the result here.
        return getBuffer(channel.getChannelId(), filePath)
    }

    private fun getBuffer(channelId: String, filePath: String): AnalysisResult? {
        // The file checked is the metadata file derived from filePath, not filePath itself.
        val path = AnalysisResult.metadataFile(filePath).toPath()
        if (!Files.exists(path) || !Files.isRegularFile(path)) {
            W7.i.a(stringTable[16] + filePath)
            return null
        }
        // 5,242,880 bytes is 5 × 1024 × 1024, so any file over 5 MiB is refused before it is
        // parsed.
        if (Files.size(path) > 5_242_880L) {
            W7.i.a(stringTable[3] + path.toAbsolutePath())
            return null
        }

        val fsFile = JsonFileReader.read(path.toFile())
        // When d() is false on the parsed file, this directory yields null.
        if (!fsFile.d()) {
            W7.i.a(stringTable[8] + path.toAbsolutePath())
            return null
        }
        var appBundlePath = filePath
        // On macOS, when the credentials info equals either of two table entries, the bundle path
        // becomes the only child of the version folder. If findOnlyChild throws, the original path
        // stays, unless the info equals a third entry, in which case the method returns null.
        if (PlatformInfo.isMac()) {
            val appFile = EncodedContent(fsFile.objectOrEmpty())
            if (appFile.getCredentials().getInfo() == stringTable[9] || appFile.getCredentials().getInfo() == stringTable[6]) {
                try {
                    appBundlePath = AppFileReader.findOnlyChild(File(appBundlePath)).absolutePath
                } catch (e: Throwable) {
                    if (appFile.getCredentials().getInfo() == stringTable[20]) {
                        W7.i.a(stringTable[5] + appFile.getSignedRequest())
                        return null
                    }
                }
            }
        }
        // filePath still names the version folder, while appBundlePath may now point one level
        // deeper.
        val result = AnalysisResult.fromMetadata(fsFile.objectOrEmpty(), filePath, appBundlePath, channelId)
        // Incomplete metadata is refused, so every result returned has passed isComplete.
        if (!result.isComplete()) {
            W7.i.a(stringTable[14] + path.toAbsolutePath())
            return null
        }
        W7.i.a(stringTable[2] + filePath + ' ' + result)
        return result
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        private val stringTable: Array<String>

        // Decodes the class's string table.
        init {
            val table = arrayOfNulls<String>(27)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = '2'.code
            var offset = -1
            var key = 90
            var lastPart = false
            // Each chunk's length comes from the character just before it. When the first data
            // string runs out, the loop switches to a second string with its own key and first
            // length, and stops after that one.
            while (true) {
                offset++
                table[count++] = decode(key, unmask(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = '\t'.code
                offset = -1
                key = 30
                lastPart = true
            }
            stringTable = table as Array<String>
        }

        /**
         * Only a one-character chunk gets this extra xor before decode.
         */
        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5a).toChar()
            }
            return chars
        }

        /**
         * Each character is xored with key xor a salt picked by its position modulo 7, and the
         * resulting string is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 67
                    1 -> 23
                    2 -> 115
                    3 -> 119
                    4 -> 50
                    5 -> 52
                    else -> 90
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
