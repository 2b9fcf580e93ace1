/*
 * Serializes one project and its items into a JSON object and recognizes requests that refer to
 * that project. The project's key is a decoded prefix plus its name. buildRequest labels each item
 * with its position and records which item's nested fields equal two fields of the project icon.
 * matches compares a request's key field with the same key.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ProjectEntry(val project: ProjectInfo) : ArtifactRegistry() {

    fun buildRequest(registry: ItemRegistry?): fR {
        val icon = project.icon
        var selectedIndex = 0
        val loadedIcon = project.loadIcon()
        val result = JsonUtils.buildObject()
        result.a(strings[11], keyOf(project))
        val items = JsonUtils.arrayFrom()
        for (item in project.items) {
            val itemNode = item.properties
            // items.b() is read before the append, so it is the position this item will take; the
            // third item gets suffix 2.
            itemNode.a(strings[0], strings[9] + items.b())
            val nested = JsonUtils.toObject(itemNode.a(strings[13]))
            // When more than one item matches the icon, each later match overwrites selectedIndex,
            // so the last one wins. With no match the index stays 0.
            if (JsonUtils.getString(nested.a(strings[8])) == JsonUtils.getString(icon.a(strings[4])) && JsonUtils.getString(nested.a(strings[12])) == JsonUtils.getString(icon.a(strings[7]))) {
                selectedIndex = items.b()
            }
            items.a(itemNode)
        }
        // loadedIcon was obtained before the loop and is stored here beside the items array.
        result.c(strings[6], loadedIcon)
        result.c(strings[1], items)
        result.a(strings[10], strings[5] + selectedIndex)
        return result
    }

    /**
     * Two projects with the same name produce the same key, so both match the same request.
     */
    fun matches(request: fR): Boolean {
        val key = JsonUtils.getString(request.a(strings[0]))
        return keyOf(project) == key
    }

    /**
     * Has an empty body and changes no state.
     */
    fun reset() {}

    private fun keyOf(info: ProjectInfo): String = strings[14] + info.name

    companion object {
        private val strings: Array<String>

        // Decodes the string table: two encoded blocks of length-prefixed segments.
        init {
            // The table has fifteen slots. Both blocks use key 75: segments in the first block
            // begin with length 3, and those in the second with length 9.
            val decoded = arrayOfNulls<String>(15)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var segmentLength = 3
            val key = 75
            var secondBlock = false
            var index = -1
            while (true) {
                index++
                decoded[count++] = decryptString(key, toXorChars(encoded.substring(index, index + segmentLength)))
                index += segmentLength
                if (index < length) {
                    segmentLength = encoded[index].toInt()
                    continue
                }
                if (secondBlock) {
                    break
                }
                secondBlock = true
                encoded = ""
                length = encoded.length
                segmentLength = 9
                index = -1
            }
            @Suppress("UNCHECKED_CAST")
            val table = decoded as Array<String>
            strings = table
        }

        /**
         * Single-character strings are XORed with 0x59, and longer ones are left unchanged.
         */
        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].toInt() xor 0x59).toChar()
            }
            return cs
        }

        /**
         * Example: at index 3 the mask is 56, so with key 75 each such character is XORed with
         * 115.
         */
        private fun decryptString(key: Int, chars: CharArray): String {
            val length = chars.size
            var index = 0
            while (index < length) {
                val mask = when (index % 7) {
                           0 -> 32
                    1 -> 76
                    2 -> 32
                    3 -> 56
                    4 -> 40
                    5 -> 112
                    else -> 89
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
                index++
            }
            return String(chars).intern()
        }

        /**
         * Exposes the shared ordering from ComparatorHolder so that callers can sort project
         * entries.
         */
        val COMPARATOR: Comparator<ProjectEntry> = ComparatorHolder.comparator
    }
}
