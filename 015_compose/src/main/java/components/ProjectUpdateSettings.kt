/*
 * Marks one project as special in the settings. invoke opens a settings update and calls
 * setSpecialProject with three arguments: the entry's project full path, the first string from
 * ProjectSettingsStrings, and true. That string is built from a packed constant, which is split
 * into chunks and run through toXorChars and decodeString.
 */
package components

import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry

internal class ProjectUpdateSettings(
    private val settingsManager: SettingsManager,
    private val entry: ApplicationManagerModelProjectEntry,
) {
    /**
     * A Kotlin object is initialised on first access, so the unpacking below runs once, when
     * invoke first reads decodedStrings.
     */
    private object ProjectSettingsStrings {
        // The packed data holds length-prefixed chunks; the first chunk is 6 chars long.
        val decodedStrings: Array<String> = run {
            val data = ""
            // There is room for two chunks, and count points at the next free slot.
            val result = arrayOfNulls<String>(2)
            var count = 0
            var chunkLength = 6
            // pos starts at -1 because each pass first steps over one char. The first chunk has no
            // length char before it, but each later chunk does.
            var pos = -1
            while (true) {
                pos++
                result[count++] = decodeString(2, toXorChars(data.substring(pos, pos + chunkLength)))
                // With chunkLength 6, the first chunk covers indices 0 to 5. pos then lands on
                // index 6, whose char code is the length of the next chunk, and that chunk starts
                // at index 7.
                pos += chunkLength
                // The loop stops as soon as a chunk ends at or past the last char.
                if (pos >= data.length) break
                chunkLength = data[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }
    
        fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-char input gets an extra XOR with 90 on its single char.
            if (chars.size < 2) chars[0] = (chars[0].code xor 90).toChar()
            return chars
        }
    
        // XOR-decodes an obfuscated string in place.
        fun decodeString(salt: Int, xored: CharArray): String {
            for (idx in xored.indices) {
                val k = when (idx % 7) {
                    0 -> 125
                    1 -> 25
                    2 -> 82
                    3 -> 120
                    4 -> 25
                    5 -> 62
                    else -> 90
                }
                // Here salt 2 and index 0 give 2 xor 125 = 127. The array is changed in place and
                // then turned into a string.
                xored[idx] = (xored[idx].code xor (salt xor k)).toChar()
            }
            return String(xored).intern()
        }
    }
    
   /**
    * The change is made inside the lambda passed to updateSettings. The call suspends, so run it
    * from a coroutine.
    */
   suspend operator fun invoke() {
        settingsManager.updateSettings { settings ->
            settings.setSpecialProject(entry.project.fullPath, ProjectSettingsStrings.decodedStrings[0], true)
        }
    }
    
    private companion object {
        private val decodedMessage = decodeString(71, toXorChars(""))
        
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // This companion's one-char rule uses 21, unlike the nested object's 90.
            if (chars.size < 2) chars[0] = (chars[0].code xor 21).toChar()
            return chars
        }
        
        // XOR-decodes an obfuscated string in place.
        private fun decodeString(salt: Int, xored: CharArray): String {
            for (idx in xored.indices) {
                val k = when (idx % 7) {
                    0 -> 49
                    1 -> 82
                    2 -> 79
                    3 -> 118
                    4 -> 83
                    5 -> 58
                    else -> 21
                }
                // For example, salt 71 and index 0 give 71 xor 49 = 118.
                xored[idx] = (xored[idx].code xor (salt xor k)).toChar()
            }
            return String(xored).intern()
        }
    }
}
