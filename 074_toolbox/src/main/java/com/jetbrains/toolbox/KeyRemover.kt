/*
 * Removes one fixed property from a VmOptions object: the key is strings[1] of a two-entry table.
 * Because the table is declared before the methods and built on first access to the object, it
 * exists before removeEntry runs.
 */
package com.jetbrains.toolbox

internal object KeyRemover : (VmOptions) -> Unit {

    private val strings = run {
        val strings = Array(2) { "" }
        var i = 0
        var num2 = -1
        val string = """""" + ""
        val length = string.length
        var num = 2
        do {
            // The cursor starts at -1 and moves past each length char before reading, so the first
            // segment starts at index 0 with length 2.
            num2++
            val item = decodeString(46, decodeChars(string.substring(num2, num2 + num)))
            strings[i++] = item
            num2 += num
            if (num2 >= length) {
                break
            }
            num = string[num2].code
        } while (true)
        strings
    }

    override fun invoke(options: VmOptions) {
        removeEntry(options)
    }

    fun removeEntry(options: VmOptions) {
        options.removeProperty(strings[1])
    }

    private fun decodeChars(input: String): CharArray {
        val charArray = input.toCharArray()
        if (charArray.size < 2) {
            // Only a one-char segment gets this extra XOR with 0x60 before the position-keyed
            // pass.
            charArray[0] = (charArray[0].code xor 0x60).toChar()
        }
        return charArray
    }

    private fun decodeString(key: Int, value: CharArray): String {
        var i = 0
        val length2 = value.size
        while (true) {
            if (length2 <= i) {
                return (String(value)).intern()
            }

            val n = when (i % 7) {
                0 -> 117
                1 -> 3
                2 -> 44
                3 -> 55
                4 -> 89
                5 -> 90
                else -> 96
            }

            value[i] = ((n xor key) xor value[i].code).toChar()
            i++
        }
    }

}
