/*
 * Makes Objective-C runtime calls through a JNA-loaded library: class lookup, selector
 * registration, message sends, encoding conversion and NSString creation. The library name and one
 * load-option pair come from a string table that is decoded when the object initializes. Each
 * message send also reads, and may replace, the scratch array held in CloseableMemoryKt.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.Artifact
import com.sun.jna.Native
import com.sun.jna.Pointer

object Foundation {

    /**
     * Declared before foundation because properties initialize in declaration order; if it were
     * moved below, strings would still be null when the load indexes it.
     */
    private val strings: Array<String> = decodeStrings()

    private val foundation = Native.load(
            strings[5],
            NativeInteropFoundationMac::class.java,
            mapOf(strings[3] to strings[9]))

    @JvmStatic
    fun getClass(name: String): ID = foundation.objc_getClass(name)

    @JvmStatic
    operator fun invoke(obj: ID, method: String, vararg args: Any): ID = invoke(obj, createSelector(method), *args)

    @JvmStatic
    operator fun invoke(obj: ID, method: Pointer, vararg args: Any): ID {
        getScratch()
        val id: ID = foundation.objc_msgSend(obj, method, *args)
        if (Artifact.getScratch() != null) {
            setScratch(IntArray(2))
        }
        return id
    }

    @JvmStatic
    fun createSelector(sel: String): Pointer = foundation.sel_registerName(sel)

    /**
     * Masks the native result with 0xffffffffff, keeping only its low 40 bits.
     */
    @JvmStatic
    fun convertCFEncodingToNS(cfEncoding: Long) = foundation.CFStringConvertEncodingToNSStringEncoding(cfEncoding) and 0xffffffffffL

    @JvmStatic
    fun nsString(str: String): ID = NSString.create(str)

    // Decodes the packed string table: two length-prefixed runs with their own keys.
    private fun decodeStrings(): Array<String> {
        val result = ArrayList<String>()
        decodeChunks("", 3, 24, result)
        decodeChunks("", 4, 122, result)
        return result.toTypedArray()
    }

    private fun decodeChunks(packed: String, firstLength: Int, key: Int, out: MutableList<String>) {
        // The cursor starts at -1, and each pass skips one char, takes length chars, then reads
        // the next length from the char after them. With firstLength 3, indices 0 to 2 form the
        // first string and index 3 holds the next length.
        var length = firstLength
        var index = -1
        while (true) {
            index++
            out.add(decode(key, unmask(packed.substring(index, index + length))))
            index += length
            if (index >= packed.length) {
                break
            }
            length = packed[index].toInt()
        }
    }

    private fun unmask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].toInt() xor 0x36).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 96
                1 -> 36
                2 -> 30
                3 -> 97
                4 -> 28
                5 -> 94
                else -> 54
            }
            chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
