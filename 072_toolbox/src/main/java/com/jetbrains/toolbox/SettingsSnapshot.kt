/*
 * Captures platform facts from AppState.CurrentPlatform once per instance, keyed by entries of the
 * labels table. filterSettings passes that map to PropertyValidator to check an artifact's
 * metadata node. logSettings writes each entry as one line. Because the map is filled at
 * construction, an existing snapshot never sees later platform changes.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W9

class SettingsSnapshot {

    /**
     * mapOf keeps insertion order, so logSettings emits the entries in the order written here.
     */
    private val settings: Map<String, Comparable<*>> = mapOf(
        labels[8] to AppState.CurrentPlatform.getBinaryName(),
        labels[6] to AppState.CurrentPlatform.getDataDirName(),
        labels[4] to (AppState.CurrentPlatform.getVersionInfo().getComponents().getOrNull(0) ?: ""),
        labels[1] to (AppState.CurrentPlatform.getVersionInfo().getComponents().getOrNull(1) ?: ""),
        labels[3] to (AppState.CurrentPlatform.getVersionInfo().getComponents().getOrNull(2) ?: ""),
        labels[0] to AppState.CurrentPlatform.getVersionInfo(),
        labels[2] to AppState.CurrentPlatform.getSessionName(),
        labels[5] to AppState.CurrentPlatform.getLibcVersion()
    )

    fun filterSettings(artifact: Artifact): List<String> {
        return PropertyValidator(settings).validate(artifact.getMetadataNode())
    }

    fun logSettings() {
        for (entry in settings.entries) {
            val key = entry.key
            val value = entry.value
            // Each line is the key, then labels[9], then the value's string form.
            W9.i.b("$key${labels[9]}$value")
        }
    }


    companion object {
        private val labels: Array<String> = decodeStrings()

        // Unpacks the encoded string table; each chunk is preceded by its length
        private fun decodeStrings(): Array<String> {
            // Ten slots are filled in chunk order over two segments: key 33 starting with a
            // 10-char chunk, then key 78 starting with a 2-char chunk.
            val result = arrayOfNulls<String>(10)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = 10
            var index = -1
            var key = 33
            var lastSegment = false
            while (true) {
                index++
                result[count++] = decode(key, prepare(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (lastSegment) break
                data = ""
                length = "".length
                chunkLength = 2
                index = -1
                key = 78
                lastSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x12).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 25
                    1 -> 66
                    2 -> 104
                    3 -> 89
                    4 -> 29
                    5 -> 57
                    else -> 18
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
