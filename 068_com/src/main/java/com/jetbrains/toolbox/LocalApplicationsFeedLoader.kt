/*
 * Builds the list of locally installed application builds by walking a three-level directory tree
 * under home and reading a JSON descriptor from each build directory. start drives the walk and
 * turns each build directory into an item bound to a channel through loadFeedItem, which
 * refreshItem also uses for a single directory. loadFeedItem returns null for missing, oversized,
 * unparsable or invalid descriptors. On macOS it points Dmg and Zip packages at the app bundle
 * inside the build directory. Log text and the directory name come from a table built once in the
 * companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import java.io.File
import org.tinylog.kotlin.Logger

class LocalApplicationsFeedLoader(
    private val home:File
) {

    /**
     * Scans the applications subdirectory of home, laid out as owner/path/build, and loads a feed item from every
     * build directory found there. Entries that are not directories are skipped.
     */
    fun start(locals:LocalChannelProvider): List<LocalFeedItem> {
        // Read once before the walk. When it is non-null, the first build that throws ends the
        // scan with the items collected so far; otherwise failures are only logged.
        val abortMarker = ApplicationManagerImpl.abortMarker()
        val items: ArrayList<LocalFeedItem> = ArrayList()

        val applicationDirectory = home div strings[2]
        // listFiles gives null when the path is missing or not a directory, so this yields an
        // empty list rather than an error.
        val ownerDirectories = applicationDirectory.listFiles()?.toList() ?: listOf()
        Logger.debug("${strings[13]}$applicationDirectory ${ownerDirectories.joinToString()}")
        ownerDirectories.forEach { ownerDirectory ->
            if (ownerDirectory.isDirectory) {
                val pathDirectories = ownerDirectory.listFiles()?.toList() ?: listOf()
                Logger.debug("${strings[6]}$ownerDirectory")
                pathDirectories.forEach { pathDirectory ->
                    if (pathDirectory.isDirectory) {
                        val applicationsList = pathDirectory.listFiles()?.toList() ?: listOf()
                        Logger.debug("${strings[25]}${applicationsList.joinToString()}")
                        applicationsList.forEach { file ->
                            try {
                                // A build-level entry named strings[19] is skipped even if it is a
                                // directory.
                                if (file.name != strings[19]) {
                                    if (file.isDirectory) {
                                        val channel =
                                            locals.getChannel(pathDirectory, ownerDirectory.name, pathDirectory.name, false)
                                        val item = loadFeedItem(
                                            channel,
                                            file.path
                                        )

                                        if (item != null) {
                                            items.add(item)
                                        }
                                    }
                                }
                            } catch (ex: Throwable) {
                                Logger.error(ex, "${strings[16]}$file${strings[10]}$pathDirectory${strings[18]}$ownerDirectory")
                                if (abortMarker != null) {
                                    // Since forEach is inline, this return leaves start itself,
                                    // not just the current lambda.
                                    return items
                                }
                            }
                        }
                    }
                }
            }
        }

        return items
    }

    /**
     * Rereads the descriptor in buildDir through the same checks as the scan, so it returns null
     * when the build no longer loads.
     */
    fun refreshItem(channel: LocalChannel, buildDir: String, item: RemoteFeedItem): LocalFeedItem? {
        return loadFeedItem(channel, buildDir)
    }

    private fun loadFeedItem(channel: LocalChannel, buildDir: String): LocalFeedItem? {
        val infoFile = LocalFeedItem.getFeedItemFile(buildDir)
        // A missing path and a directory at the descriptor path are both rejected.
        if (!infoFile.exists() || !infoFile.isFile) {
            Logger.debug("${strings[23]}$buildDir")
            return null
        }

        // Descriptors over 5 * 1024 * 1024 = 5,242,880 bytes are never read, which caps the text
        // loaded into memory.
        if (infoFile.length() > 5*1024*1024) {
            Logger.debug("${strings[8]}${infoFile.absolutePath}")
            return null
        }

        // Any failure here, including read errors from readText, gives null instead of reaching
        // start.
        val item = try {
            jsonx.decodeFromString(RemoteFeedItem.serializer(), infoFile.readText())
        } catch (e: Throwable) {
            Logger.debug("${strings[20]}${infoFile.absolutePath}")
            return null
        }

        // dir starts as the build directory and changes only on macOS; buildDir is still passed
        // separately to localApplication.
        var dir = buildDir
        if (OS.isMac() && (item.`package`.type == ApplicationPackageType.Dmg
                    || item.`package`.type == ApplicationPackageType.Zip)
        ) {
            try {
                val macApp = getMacAppUnderDirectory(File(buildDir))
                dir = macApp.absolutePath
            } catch (e: Throwable) {
                // For Dmg, a missing app bundle drops the item; for Zip, the error is swallowed
                // and dir stays the build directory.
                if (item.`package`.type == ApplicationPackageType.Dmg) {
                    Logger.debug("${strings[11]}$item${strings[4]}$buildDir")
                    return null
                }
            }
        }

        val feedItem = LocalFeedItem.localApplication(item, buildDir, dir, channel)
        // Invalid items are still kept when their applicationType equals strings[9].
        if (!feedItem.isValid() && feedItem.applicationType != strings[9]) {
            Logger.debug("${strings[7]}${infoFile.absolutePath}")
            return null
        }

        Logger.debug("${strings[14]}$buildDir $feedItem")

        return feedItem
    }

    companion object {
        /**
         * Built once when the class initializes and shared by every loader instance.
         */
        private val strings: Array<String> = decodeStrings()

        // Decodes the class's string table from two segments; each entry is prefixed by its length.
        private fun decodeStrings(): Array<String> {
            // The 26 slots are filled across both segments. The loop stops only after the second
            // segment runs out.
            val result = arrayOfNulls<String>(26)
            var count = 0
            var source = ""
            var length = source.length
            var step = 4
            var index = -1
            var key = 40
            var lastSegment = false
            while (true) {
                index++
                result[count++] = decode(key, toChars(source.substring(index, index + step)))
                index += step
                if (index < length) {
                    step = source[index].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                // The second segment starts with its position reset, a different key and a first
                // entry length of 7.
                source = ""
                length = source.length
                step = 7
                index = -1
                key = 10
                lastSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra XOR with 0x1a.
                chars[0] = (chars[0].code xor 0x1a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 42
                    1 -> 26
                    2 -> 72
                    3 -> 121
                    4 -> 117
                    5 -> 114
                    else -> 26
                }
                // The mask repeats every seven characters and is combined with the current
                // segment's key before the XOR.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
