/*
 * An immutable record of one Visual Studio instance, with value equality over its four strings.
 * The companion decodes an eight-entry string table from two packed blocks, using key 83 and then
 * key 66. toString places four of those entries between the fields as separators.
 */
package com.jetbrains.toolbox

class VisualStudio2017Instance(
    val instanceId: String,
    val displayName: String,
    val version: String,
    val installPath: String
) {
    companion object {
        /**
         * Has eight slots. toString uses slots 6, 5, 2 and 7.
         */
        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(8)
            var count = 0
            var str = ""
            var len = 11
            var j = -1
            var key = 83
            var secondBlock = false
            // When the first block runs out, the loop moves once to the second block, and it ends
            // when that block runs out too.
            while (true) {
                j++
                decoded[count++] = decodeString(key, toXorChars(str.substring(j, j + len)))
                j += len
                if (j < str.length) {
                    len = str[j].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                // Continue with the second encoded block.
                str = ""
                // The second block begins with a segment of length 36 and uses key 66.
                len = 36
                j = -1
                key = 66
                secondBlock = true
            }

            strings = decoded as Array<String>
    	}

        private fun toXorChars(input: String): CharArray {
            val xorChars = input.toCharArray()
            // Strings shorter than two chars get an extra xor on their first char.
            if (xorChars.size < 2) {
                xorChars[0] = (xorChars[0].code xor 0x53).toChar()
            }
        
            return xorChars
        }
        
        private fun decodeString(param: Int, xorChars: CharArray): String {
            for ((index, _) in xorChars.withIndex()) {
                xorChars[index] = (xorChars[index].code xor (param xor 
                    when(index % 7) {
                        0 -> 120
                        1 -> 1
                        2 -> 127
                        3 -> 2
                        4 -> 104
                        5 -> 13
                        else -> 83
                    })
                ).toChar()
            }
        
            return String(xorChars).intern()
        }
    
    }

    override fun toString(): String {
        // Output order is strings[6], id, strings[5], name, strings[2], version, strings[7], path.
        // The trailing + "" adds nothing.
        return "${strings[6]}$instanceId${strings[5]}$displayName${strings[2]}$version${strings[7]}$installPath" + ""
    }

    override fun hashCode(): Int {
        // Combines the fields in order with multiplier 31. These are the same four fields equals
        // compares, so equal instances hash alike.
        var result = instanceId.hashCode()
        result = 31 * result + displayName.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + installPath.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The class is final, so this matches only VisualStudio2017Instance itself.
        if (other !is VisualStudio2017Instance) return false

        // The fields are compared in order, and the first mismatch returns false.
        if (instanceId != other.instanceId) return false
        if (displayName != other.displayName) return false
        if (version != other.version) return false
        if (installPath != other.installPath) return false

        return true
    }
}
