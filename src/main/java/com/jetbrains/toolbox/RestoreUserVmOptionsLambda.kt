/*
 * Fills a two-entry string table when the object is initialized, then, when invoked as a function
 * on a VmOptionsEditor, asks the editor to remove the system property named by the table's first
 * entry. The table is built by cutting a character string into length-prefixed chunks and
 * transforming every character of each chunk.
 */
package com.jetbrains.toolbox

internal object RestoreUserVmOptionsLambda : (VmOptionsEditor)->Unit {
    private lateinit var strings: Array<String>
    init {
        val result = Array<String>(2){""}
        var resultIndex = 0

        // Decodes the string table; each entry is prefixed by its length.
        val data = ""
        val key = 1
        // The first chunk's length is fixed here; each later length is read from the character
        // just before its chunk.
        var byteCount = 22
        var byteIndex = 0
        while (true) {
            val chunk = data.substring(byteIndex, byteIndex + byteCount)
            val toCharArray = chunk.toCharArray()
            if (toCharArray.size < 2) toCharArray[0] = toCharArray[0].code.xor(0x5c).toChar()
            for (i in toCharArray.indices) {
                // Each character is XORed with key and with a value picked by position modulo 7;
                // for example, position 8 gives 8 % 7 = 1, so 46 is used.
                val xor = toCharArray[i].code.xor(key).xor(when (i % 7) {
                    0 -> 90
                    1 -> 46
                    2 -> 103
                    3 -> 68
                    4 -> 123
                    5 -> 61
                    else -> 92
                }).toChar()
                toCharArray[i] = xor
            }
            result[resultIndex] = String(toCharArray).intern()
            resultIndex++
            byteIndex += byteCount
            if (byteIndex >= data.length) {
                break
            }
            // The length character itself is skipped so the next chunk starts after it.
            byteCount = data[byteIndex].code
            byteIndex++
        }
        strings = result
    }

    override fun invoke(editor: VmOptionsEditor) {
        // Only the first table entry is read here.
        editor.removeSystemProperty(strings[0])
    }
}
