/*
 * Works out an executable name for an app context from channel properties loaded through source.
 * If no properties load, the result is null. Otherwise a name stored in the properties is
 * preferred if FileUtils.isValidName accepts it, and a name built from the registry version and
 * channel id is the fallback. On Windows, a fixed suffix is appended to whichever name results.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class PathResolver2(private val source: Request) {
    /**
     * The template is tried only when properties exist but hold no usable name. A null from
     * loadByKey skips both options.
     */
    fun resolveExecutablePath(appContext: AppContext): String? = source.loadByKey(appContext)?.let { channelProperties ->
        readExistingPath(channelProperties) ?: buildPathFromTemplate(appContext)
    }?.let { baseName ->
        baseName + if (AppState.CurrentPlatform.isWindows()) strings[3] else ""
    }

    /**
     * The value passes through Collections.getString. A null or invalid result falls through to
     * the template.
     */
    private fun readExistingPath(channelProperties: fR) =
        Collections.getString(channelProperties.a(strings[4]))
            ?.takeIf{FileUtils.isValidName(it)}

    /**
     * This is public and also usable alone. It yields null for installed contexts and when
     * registry.version is null.
     */
    fun buildPathFromTemplate(appContext: AppContext): String? =
        if (appContext.isNotInstalled) {
            appContext.data.registry
        }
        else {
            null
        }?.let { registry ->
            if (appContext.channelId == strings[8]) {
                ""
            } else {
                var chId = appContext.channelId

                if (chId.startsWith(strings[5]))
                    // This drops exactly three leading characters, so a seven-character id leaves
                    // four to append after the version.
                    chId = chId.substring(3)
                chId
            }.let { channelId ->
                registry.version?.let { version ->
                    version + channelId
                }
            }
        }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the string table from its two encoded parts
        private fun decodeStrings(): Array<String> {
            // Two parts must produce exactly nine entries. The first part starts with length 4 and
            // key 19, and the second with length 15 and key 17.
            val decoded = arrayOfNulls<String>(9)
            var count = 0
            var source = ""
            var length = "".length
            var chunk = 4
            var index = -1
            var key = 19
            var lastPart = false
            while (true) {
                index++
                decoded[count++] = decodeString(key, decodeChars(source.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = source[index].toInt()
                    continue
                }
                if (lastPart) break
                source = ""
                length = "".length
                chunk = 15
                index = -1
                key = 17
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun decodeChars(str: String): CharArray {
            val x = str.toCharArray()
            if (x.size < 2)
                // A one-char entry is xored with 97 before the cyclic mask.
                x[0] = (x[0].toInt() xor 97).toChar()
            return x
        }

        private fun decodeString(i: Int, chars: CharArray): String {
            for (idx in chars.indices) {
                // For example, at idx 0 with key 19 the mask is 30 xor 19 = 13.
                val xor = when (idx % 7) {
                    0 -> 30
                    1 -> 73
                    2 -> 120
                    3 -> 28
                    4 -> 9
                    5 -> 124
                    else -> 97
                }.xor(i)

                chars[idx] = (chars[idx].toInt() xor xor).toChar()
            }

            return String(chars).intern()
        }
    }

}
