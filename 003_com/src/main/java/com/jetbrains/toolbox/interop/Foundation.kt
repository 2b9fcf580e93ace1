package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * Helper class, easy access to [foundation]
 */
object Foundation {
    // Decodes the packed string constants, stored in two consecutive blocks
    private val strings: Array<String> = run {
        val result = Array(16) { "" }
        var count = 0
        var packed = ""
        var length = "".length
        var chunkLength = 4
        var key = 9
        var pos = -1
        var lastBlock = false
        while (true) {
            pos++
            result[count++] = decryptString(key, decodeChars(packed.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos < length) {
                chunkLength = packed[pos].code
                continue
            }
            if (lastBlock) {
                break
            }
            packed = ""
            length = "".length
            chunkLength = 20
            key = 27
            pos = -1
            lastBlock = true
        }
        result
    }

    private val foundation: NativeInteropFoundationMac = Native.load(
        strings[15],
        NativeInteropFoundationMac::class.java,
        mapOf(strings[13] to strings[0])
    )

    // Applies the extra mask used for single-character constants
    private fun decodeChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x22).toChar()
        return chars
    }

    // Decodes a packed string constant with the given key
    private fun decryptString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            chars[index] = (chars[index].code xor (key xor when (index % 7) {
                0 -> 50
                1 -> 96
                2 -> 29
                3 -> 4
                4 -> 90
                5 -> 17
                else -> 34
            })).toChar()
        }
        return String(chars).intern()
    }

    /**
     * Gets class for this [name].
     * @return class by this [name]
     */
    @JvmStatic
    fun getClass(name: String): ID {
        return foundation.objc_getClass(name)
    }

    /**
     * Invokes [method] on [obj] with [args].
     * @return response
     */
    @JvmStatic
    fun invoke(obj: ID, method: String, vararg args: Any?): ID {
        return invoke(obj, createSelector(method), *args)
    }

    /**
     * Invokes [method] on [obj] with [args].
     * @return response
     */
    @JvmStatic
    fun invoke(obj: ID, method: Pointer, vararg args: Any?): ID {
        return foundation.objc_msgSend(obj, method, *args)
    }

    /**
     * Creates selector for [sel].
     * @return selector for [sel]
     */
    @JvmStatic
    fun createSelector(sel: String): Pointer {
        return foundation.sel_registerName(sel)
    }

    /**
     * Converts a CoreFoundation string encoding to an NSString encoding.
     * @return NS encoding
     */
    @JvmStatic
    fun convertCFEncodingToNS(cfEncoding: Long): Long {
        return foundation.CFStringConvertEncodingToNSStringEncoding(cfEncoding) and 0xffffffffffL
    }

    /**
     * Creates an ID with [str] provided.
     * @return [str] wrapped into [ID].
     */
    @JvmStatic
    fun nsString(str: String): ID {
        return NSString.create(str)
    }
}
