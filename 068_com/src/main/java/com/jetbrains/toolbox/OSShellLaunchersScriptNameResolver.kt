/*
 * Works out the shell launcher script name for a local tool. resolveItemPath loads the tool's
 * channel settings and returns null when none exist. Otherwise it prefers the configured
 * shellScript when isAllowedFilename accepts it, and falls back to resolveDefaultItemPath. On
 * Windows it appends a suffix taken from lookupTable, which the companion fills once when it is
 * first used.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import kotlinx.coroutines.runBlocking
import java.util.Locale

class OSShellLaunchersScriptNameResolver(private val channelSettings: ChannelSettingsManagerBase) {

    fun resolveItemPath(item: LocalFeedItem): String? {
        // runBlocking holds the calling thread until loadChannelSettings finishes, so callers get
        // a plain synchronous result.
        val settings = runBlocking {
             channelSettings.loadChannelSettings(item)
        }

        // Missing settings end here, so the default name is never tried for such items.
        if (settings == null) {
            return null
        }

        // The configured script wins; the default is used only when that check fails, and null
        // from both gives null.
        val path = readShellScriptSetting(settings) ?: resolveDefaultItemPath(item) ?: return null

        return when {
            // The suffix is added to configured and default names alike.
            OS.isWindows() -> return path + OSShellLaunchersScriptNameResolver.lookupTable[5]
            else -> path
        }
    }

    private fun readShellScriptSetting(obj: ChannelSettings): String? {
        // A null setting is treated as an empty name, so isAllowedFilename alone decides whether
        // it passes.
        val script = obj.shellScript ?: ""

        if (isAllowedFilename(script)) {
            return script
        }

        return null
    }

    fun resolveDefaultItemPath(item: LocalFeedItem): String? {
        // An uninstalled item has no default, so it falls back to null unless a configured script
        // passes.
        if (!item.isInstalled) return null

        val ij = item.feedItem.intelliJPlatform

        // The suffix depends on the channel: one specific id adds nothing. An id that starts with
        // table entry 3 loses its first three characters, so a hypothetical "abcdef" yields "def".
        // Any other id is appended unchanged.
        val name = when (item.channelId) {
            OSShellLaunchersScriptNameResolver.lookupTable[7] -> ""
            else -> when {
                item.channelId.startsWith(OSShellLaunchersScriptNameResolver.lookupTable[3]) -> item.channelId.substring(3)
                else -> item.channelId
            }
        }

        // The base is the platform's shellScriptName when present, otherwise the application type
        // lowercased in the default locale.
        return (ij?.shellScriptName ?: item.feedItem.applicationType.lowercase(Locale.getDefault())) + name
    }
    
    private companion object {
        // Decoded once from the packed string data below
        val lookupTable: Array<String> = run {
            fun decodeString(i: Int, cs: CharArray): String {
                for (index in cs.indices) {
                    val v = when (index % 7) {
                        0 -> 23
                        1 -> 59
                        2 -> 88
                        3 -> 3
                        4 -> 32
                        5 -> 99
                        6 -> 6
                        else -> 6
                    }
                    // The key cycles over seven values by index; with i = 6 at index 8, 8 % 7 = 1
                    // gives 59 xor 6 = 61.
                    cs[index] = (cs[index].code xor (v xor i)).toChar()
                }
                return String(cs).intern()
            }

            fun toCharBuffer(s: String): CharArray {
                val cs = s.toCharArray()
                if (cs.size < 2) {
                    // Chunks of a single character get an extra xor with 6 before decoding.
                    cs[0] = (cs[0].code xor 6).toChar()
                }
                return cs
            }

            val decodedStrings = arrayOfNulls<String>(8)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 4
            var position = -1

            // Each pass reads chunkLength characters after position, and the character that
            // follows holds the next length. Once the first block runs out, the loop switches to
            // the second block and decodes it with key 35.
            outer@ while (true) {
                var key = 6
                position++
                var chunk = data.substring(position, position + chunkLength)
                var stage = -1
                while (true) {
                    val decoded = decodeString(key, toCharBuffer(chunk))
                    if (stage == 0) {
                        decodedStrings[count++] = decoded
                        position += chunkLength
                        if (position >= dataLength) {
                            break@outer
                        }
                        chunkLength = data[position].code
                    } else {
                        decodedStrings[count++] = decoded
                        position += chunkLength
                        if (position < dataLength) {
                            chunkLength = data[position].code
                            continue@outer
                        }
                        // Switch to the second block of packed data
                        data = ""
                        dataLength = data.length
                        chunkLength = 15
                        position = -1
                    }
                    key = 35
                    position++
                    chunk = data.substring(position, position + chunkLength)
                    stage = 0
                }
            }

            // The cast does not check for empty slots, so entries are non-null only where the loop
            // stored a string.
            @Suppress("UNCHECKED_CAST")
            decodedStrings as Array<String>
        }
    }
}
