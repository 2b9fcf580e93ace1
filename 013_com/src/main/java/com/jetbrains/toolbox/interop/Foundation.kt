/*
 * Wraps calls into the Objective-C runtime and Foundation: looking up classes, registering
 * selectors, sending messages and converting string encodings. All calls go through one native
 * library. Its name and load option come from a string table that is filled when the object is
 * first used. Because strings is declared before foundation, the table is ready before the load
 * reads it.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer

internal object Foundation {

    // Strings are kept encoded and decoded when the object is initialised
    private val strings: Array<String> = unpackStrings()

    private val foundation: NativeInteropFoundationMac = Native.load(
        strings[7],
        NativeInteropFoundationMac::class.java,
        mapOf(
            strings[13] to strings[4]
        )
    )

    @JvmStatic
    fun getClass(name: String): ID = foundation.objc_getClass(name)
    /**
     * This overload registers the selector again on each call. Callers that repeat a message can
     * pass a Pointer from createSelector instead.
     */
    @JvmStatic
    fun invoke(obj: ID, method: String, vararg args: Any?): ID = invoke(obj, createSelector(method), *args)
    @JvmStatic
    fun invoke(obj: ID, method: Pointer, vararg args: Any?): ID = foundation.objc_msgSend(obj, method, *args)
    @JvmStatic
    fun createSelector(sel: String): Pointer = foundation.sel_registerName(sel)
    /**
     * Keeps only the low 40 bits of the result: -1 becomes 1099511627775.
     */
    @JvmStatic
    fun convertCFEncodingToNS(cfEncoding: Long): Long = foundation.CFStringConvertEncodingToNSStringEncoding(cfEncoding).toLong() and 0xffffffffffL

    @JvmStatic
    fun nsString(str: String): ID = NSString.create(str)

    private fun unpackStrings(): Array<String> {
        // The second segment starts at the index where the first one stopped, so both fill a
        // single array in order.
        val result = arrayOfNulls<String>(16)
        val count = unpackSegment("", 3, 97, result, 0)
        unpackSegment("", 6, 102, result, count)
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    // Each chunk's length is stored in the character that follows the previous chunk
    private fun unpackSegment(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        var index = start
        var chunkLength = firstLength
        var pos = -1
        // pos starts at -1 and is incremented before each read, which skips the length character
        // between chunks. With firstLength 3, the first chunk is characters 0 to 2, its length is
        // at 3, and the next chunk starts at 4. Each call returns the next free slot.
        while (true) {
            pos++
            target[index++] = decodeString(key, encodedChars(packed.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos >= packed.length) {
                return index
            }
            chunkLength = packed[pos].code
        }
    }

    /**
     * Returns the characters as a mutable array, and a one-character input first has that
     * character XORed with 0x11.
     */
    private fun encodedChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x11).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed in place with key XOR a mask picked by index mod 7, so index 7 wraps
     * back to 57. The result is interned.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 57
                1 -> 91
                2 -> 19
                3 -> 8
                4 -> 15
                5 -> 24
                else -> 17
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
