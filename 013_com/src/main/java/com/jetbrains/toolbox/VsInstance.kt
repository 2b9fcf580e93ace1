/*
 * Holds one instance found at a path, with its major and minor version, short name, hive and wave.
 * equals and hashCode compare and hash all six constructor fields in the same order, so instances
 * behave consistently as set members or map keys. toString interleaves the fields with labels from
 * a two-block table that prepare and decode build once, when the companion is first used.
 */
package com.jetbrains.toolbox

import java.io.File

internal class VsInstance(val path: File, private val vsVersion: Int, private val vsVersionMinor: Int, val shortName: String, val hive: String, val wave: Int) {

    override fun toString(): String {
        val sb = StringBuilder()
        // Labels are taken at indices 0, 3, 4, 7, 5 and 8, in that order rather than in sequence,
        // so any change to the table layout means changing these indices too.
        sb.append(strings[0])
        sb.append(path)
        sb.append(strings[3])
        sb.append(vsVersion)
        sb.append(strings[4])
        sb.append(vsVersionMinor)
        sb.append(strings[7])
        sb.append(shortName)
        sb.append(strings[5])
        sb.append(hive)
        sb.append(strings[8])
        sb.append(wave)
        sb.append("")
        return sb.toString()
    }

    override fun hashCode(): Int {
        // Each step multiplies the running value by 31 and adds the next field's hash. For the Int
        // fields, hashCode() is the value itself.
        return (((((path.hashCode() * 31 + vsVersion.hashCode()) * 31 + vsVersionMinor.hashCode()) * 31 + shortName.hashCode()) * 31 + hive.hashCode()) * 31 + wave.hashCode())
    }

    override fun equals(other: Any?): Boolean {
        // Null and identity are checked first. The type check then rejects anything that is not a
        // VsInstance, and all six fields must match, with the File compared by its abstract path.
        if (other === null) {
            return false
        }
        val s1 = this
        val s2 = other
        if (s1 === s2) {
            return true
        }
        return if (s2 !is VsInstance) {
            false
        } else path == s2.path && vsVersion == s2.vsVersion && vsVersionMinor == s2.vsVersionMinor && shortName == s2.shortName && hive == s2.hive && wave == s2.wave
    }

    companion object {
        // Decodes the string table embedded in this class.
        private val strings: Array<String> = run {
            val tempArray = arrayOfNulls<String>(9)
            var currentIndex = 0
            var compositeString = ""
            var compositeStringLength = compositeString.length
            var transformationIndex = -1
            var transformationLength = 25
            var key = 58
            var secondPart = false
            while (true) {
                // get the encoded substring here
                val encodedText =
                    compositeString.substring(++transformationIndex, transformationIndex + transformationLength)
                tempArray[currentIndex++] = decode(key, prepare(encodedText))
                transformationIndex += transformationLength
                if (transformationIndex < compositeStringLength) {
                    transformationLength = compositeString[transformationIndex].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // the second block of encoded strings uses its own key
                secondPart = true
                compositeString = ""
                compositeStringLength = compositeString.length
                transformationIndex = -1
                transformationLength = 12
                key = 123
            }
            @Suppress("UNCHECKED_CAST")
            tempArray as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x65).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            // The position salt cycles every seven characters and is combined with the block key
            // before the XOR; the output string is interned.
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 58
                    1 -> 69
                    2 -> 71
                    3 -> 109
                    4 -> 6
                    5 -> 103
                    else -> 101
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

}
