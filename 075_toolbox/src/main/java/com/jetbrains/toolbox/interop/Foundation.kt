/*
 * Wraps Objective-C runtime calls on macOS through a JNA library of type
 * NativeInteropFoundationMac: class lookup, selector registration, message sending and CFString
 * encoding conversion. The library name and its load option come from a sixteen-entry string table
 * filled once by decodeTable. The string overload of invoke registers the selector and delegates
 * to the pointer overload. After sending, that overload checks ItemId's cached ids and may replace
 * the shared flag array.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.ItemId
import com.sun.jna.Native
import com.sun.jna.Pointer

object Foundation {
    /**
     * Declared before foundation because property initialisers run in order, and foundation reads
     * entries 13, 10 and 3.
     */
    private val strings: Array<String?> = decodeTable()
    private val foundation = Native.load(
            strings[13], NativeInteropFoundationMac::class.java, mapOf(strings[10] to strings[3]))

    @JvmStatic
    fun getClass(name: String): ID {
        return foundation.objc_getClass(name)
    }

    @JvmStatic
    fun invoke(obj: ID, method: String, vararg args: Any): ID {
        return invoke(obj, createSelector(method), *args)
    }

    @JvmStatic
    fun invoke(obj: ID, method: Pointer, vararg args: Any): ID {
        val flags = getFlags()
        val msgResult = foundation.objc_msgSend(obj, method, *args)

        if (ItemId.cachedIds() != null) {
            setFlags(IntArray(3))
        }
        return msgResult
    }

    @JvmStatic
    fun createSelector(sel: String): Pointer {
        return foundation.sel_registerName(sel)
    }

    @JvmStatic
    fun convertCFEncodingToNS(cfEncoding: Long): Long {
        // The result is masked to its low 40 bits.
        return foundation.CFStringConvertEncodingToNSStringEncoding(cfEncoding) and 0xFFFFFFFFFF
    }

    @JvmStatic
    fun nsString(str: String): ID {
        return NSString.create(str)
    }

    // Splits two encrypted blobs into length-prefixed segments and decodes each one
    private fun decodeTable(): Array<String?> {
        val table = arrayOfNulls<String>(16)
        var count = 0
        var blob = ""
        var blobLength = blob.length
        // Each segment is preceded by a char that gives its length, and the first length is 20.
        // After a segment, index points at the next length char, and the index++ at the top of the
        // loop steps past it.
        var segmentLength = '\u0014'.toInt()
        var key = 53
        var index = -1
        while (true) {
            index++
            table[count++] = decode(key, prepare(blob.substring(index, index + segmentLength)))
            index += segmentLength
            if (index < blobLength) {
                segmentLength = blob[index].toInt()
                continue
            }
            // The first blob is decoded with key 53. Key 29 marks the second pass, and the loop
            // ends once that blob is used up.
            if (key == 29) {
                break
            }
            blob = ""
            blobLength = blob.length
            segmentLength = ' '.toInt()
            key = 29
            index = -1
        }
        return table
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].toInt() xor 0x77).toChar()
        }
        return chars
    }

    // Decodes an encrypted constant with a position-dependent XOR mask
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 34
                1 -> 119
                2 -> 88
                3 -> 123
                4 -> 68
                5 -> 38
                else -> 119
            }
            chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
