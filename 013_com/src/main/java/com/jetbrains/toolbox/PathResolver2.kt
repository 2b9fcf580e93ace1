/*
 * Works out a path for an installed tool from its stored state. resolvePath loads state through
 * the AbstractStateStore and uses the stored path entry if FileUtils.isValidPath accepts it.
 * Otherwise it asks resolveFallbackPath, and on Windows it appends a table suffix to either
 * result. The fallback covers only disabled tools that have a workspace specification. It joins
 * the workspace's selected id with a suffix derived from the update channel. Strings come from a
 * companion table decoded once.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

class PathResolver2(private val provider: AbstractStateStore) {
    fun resolvePath(tool: InstalledTool): String? {
        val isWindows: Boolean
        // Without stored state the method returns null at once, and the fallback is never tried.
        val config: Zga = provider.loadState(tool) ?: return null
        var path: String? = readPathEntry(config)
        if (path == null) {
            path = resolveFallbackPath(tool)
            if (path == null) {
                return null
            }
        }
        // The Windows suffix is appended after either source, so fallback paths receive it too.
        isWindows = PlatformInfo.PlatformChecks.isWindows
        if (isWindows) {
            path = path.plus(decodedStrings[5])
        }
        return path
    }

    private fun readPathEntry(config: Zga): String? {
        // An entry the validity check rejects turns into null, which sends resolvePath to the
        // fallback.
        val s: String = getStringOrDefault(config.Zc(decodedStrings[0]))
        return if (FileUtils.isValidPath(s)) s else null
    }

    fun resolveFallbackPath(tool: InstalledTool): String? {
        val workspace: InstalledToolWorkspace
        val prefix: String?;
        // Enabled tools never get a fallback path.
        if (!tool.isDisabled) {
            return null
        }
        workspace = tool.info.specification ?: return null
        // A channel equal to one table entry gives an empty suffix. A channel not starting with
        // another entry is used whole. Otherwise its first three chars are dropped, so a 7-char
        // channel keeps its last 4.
        val suffix: String = when {
            tool.updateChannel == decodedStrings[6] ->
                ""
            !tool.updateChannel.startsWith(decodedStrings[2]) ->
                tool.updateChannel
            else ->
                tool.updateChannel.substring(3)
        }
        // A missing selected id ends in null, even though the suffix was already computed.
        prefix = workspace.selectedId ?: return null
        return prefix.plus(suffix)
    }

    companion object {
        private val decodedStrings: Array<String> = decodeAll();

        // Each part is split into segments; every segment after the first is preceded by its length
        private fun decodeAll(): Array<String> {
            // The 9 slots must match the combined segment count of both parts.
            val strings: Array<String?> = arrayOfNulls<String>(9)
            var count: Int = 0
            var encoded: String = ""
            var segmentLength: Int = 17
            var position: Int = -1
            while (true) {
                position++
                strings[count++] = xorDecode(85, encoded.substring(position, position + segmentLength))
                position += segmentLength
                if (position >= encoded.length) {
                    break
                }
                segmentLength = encoded[position].code
            }
            encoded = ""
            // The second part uses key 122 and a first segment length of 4.
            segmentLength = 4
            position = -1
            while (true) {
                position++
                strings[count++] = xorDecode(122, encoded.substring(position, position + segmentLength))
                position += segmentLength
                if (position >= encoded.length) {
                    break
                }
                segmentLength = encoded[position].code
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        private fun toXorChars(s: String): CharArray {
            val result: CharArray = s.toCharArray()
            if (result.size < 2) {
                // Only a one-char string gets this extra XOR with 45 before the general pass.
                result[0] = (result[0].code xor 45).toChar()
            }
            return result
        }

        /**
         * The key cycles every 7 chars. For example, with i = 85 at index 0 the char is XORed with
         * 85 xor 15 = 90.
         */
        private fun decodeChars(i: Int, chars: CharArray): String {
            var index: Int = 0
            while (chars.size > index) {
                val magic: Int
                when (index % 7) {
                    0 -> magic = 15;
                    1 -> magic = 62;
                    2 -> magic = 94;
                    3 -> magic = 79;
                    4 -> magic = 79;
                    5 -> magic = 80;
                    else -> magic = 45;
                }
                chars[index] = (chars[index].code xor (i.xor(magic))).toChar()
                index++
            }
            return String(chars).intern()
        }

        private fun xorDecode(i: Int, s: String): String {
            val chars: CharArray = toXorChars(s)
            return decodeChars(i, chars)
        }
    }
}
