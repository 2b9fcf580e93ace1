/*
 * Produces a file name for a guarded artifact. It prefers a name stored in the artifact itself and
 * falls back to one built from the guard's version and latest reference. buildFileName loads the
 * artifact through ArtifactStore, tries readPathParam, then computeLibraryName, and adds a suffix
 * on Windows only. Keys and literals come from a string table that the companion object decodes
 * once, when the class is first used.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ArtifactNameBuilder(private val source: ArtifactStore) {

    fun buildFileName(guard: Guard): String? {
        val artifact = source.load(guard) ?: return null
        // A null at any step ends the call with null: there is no stored artifact, or there is
        // neither a valid stored name nor a derived one.
        val baseName = readPathParam(artifact) ?: computeLibraryName(guard) ?: return null
        return if (Platform.isWindows) {
            baseName + strings[4]
        } else {
            baseName
        }
    }

    private fun readPathParam(artifact: fR): String? {
        val param = artifact.a(strings[7]);
        val path = JsonHelper.getStringOr(param)
        // Only a value that passes isValidName is used; anything else falls through to the derived
        // name.
        return if (isValidName(path)) path else null
    }

    fun computeLibraryName(guard: Guard): String? {
        // A name is derived only for missing guards; present guards yield null here.
        if (!guard.isMissing()) {
            return null
        }
        val latestRef = guard.getRaw().getLatestRef() ?: return null
        val version = guard.getVersion()
        val suffix = if (version != strings[3]) {
            // A version equal to the table entry adds no suffix; a version with the prefix loses
            // its first three characters; any other version is appended unchanged.
            if (version.startsWith(strings[6])) version.substring(3) else version
        } else ""
        val root = latestRef.getParentName() ?: return null
        return root + suffix
    }

    @Suppress("UNCHECKED_CAST")
    private companion object {
        val strings: Array<String>

        init {
            // The table is stored as length-prefixed chunks in two parts, each decoded with its own key.
            val decoded = arrayOfNulls<String>(9)
            var count = 0
            var source = ""
            var length = source.length
            var chunkLength = 4
            var index = -1
            var key = 117
            var lastPart = false
            // Each pass decodes one chunk, whose length was read from the character just before
            // it. When the first part runs out, the second part starts with its own key and
            // starting length, and the loop ends after that part. All nine slots must be filled
            // for the cast below to hold.
            while (true) {
                index++
                decoded[count++] = decodeString(key, decodeChars(source.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = source[index].toInt()
                    continue
                }
                if (lastPart) break
                source = ""
                length = source.length
                chunkLength = 17
                index = -1
                key = 126
                lastPart = true
            }
            strings = decoded as Array<String>
        }

        private fun decodeChars(source: String): CharArray {
            val result = source.toCharArray()
            if (result.size < 2) {
                // Only one-character chunks get this extra XOR before the main pass.
                result[0] = (result[0].toInt() xor 119).toChar()
            }
            return result
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            val size = chars.size
            for (i in 0..size-1) {
                val c = chars[i]
                // The mask repeats every seven positions, so position 7 reuses the mask of
                // position 0.
                val mask = when (i % 7) {
                    0 -> 38
                    1 -> 124
                    2 -> 14
                    3 -> 14
                    4 -> 57
                    5 -> 118
                    else -> 119
                }
                chars[i] = (c.toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
