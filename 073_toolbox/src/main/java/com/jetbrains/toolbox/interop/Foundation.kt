/*
 * Sends Objective-C messages through the JNA-loaded runtime. getClass looks up a class,
 * createSelector registers a selector name, and invoke passes both to objc_msgSend. The string
 * form of invoke registers the selector again on every call. The init block decodes a 16-entry
 * string table and then loads the native library, using entry 1 as its name and entries 14 and 11
 * as a load option, so the table must be filled before the load. invoke sets the shared pool
 * whenever RequestBase.seed is null, and byteArrayPointer works on the same pair of fields.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.RequestBase
import com.sun.jna.Native
import com.sun.jna.Pointer
import kotlin.jvm.JvmStatic

object Foundation {
    private val foundation: NativeInteropFoundationMac

    private val strings: Array<String>

    @JvmStatic
    fun getClass(name: String): ID {
        return foundation.objc_getClass(name)
    }

    @JvmStatic
    operator fun invoke(obj: ID, method: String, vararg args: Any): ID {
        return invoke(obj, createSelector(method), *args)
    }

    @JvmStatic
    operator fun invoke(obj: ID, method: Pointer, vararg args: Any): ID {
        val id = foundation.objc_msgSend(obj, method, *args)
        // This is paired with byteArrayPointer, which assigns seed once pool is non-null.
        if (RequestBase.seed == null) pool = arrayOfNulls<RequestBase>(2)
        return id
    }

    @JvmStatic
    fun createSelector(sel: String): Pointer {
        return foundation.sel_registerName(sel)
    }

    @JvmStatic
    fun convertCFEncodingToNS(cfEncoding: Long): Long {
        // The mask keeps the low 40 bits, so a result of -1 becomes 1099511627775.
        return foundation.CFStringConvertEncodingToNSStringEncoding(cfEncoding) and 0xffffffffffL
    }

    @JvmStatic
    fun nsString(str: String): ID {
        return NSString.create(str)
    }

    init {
        // Two decoding passes fill the 16 slots, and the second pass continues from the index i
        // where the first one stopped.
        val ss = Array(16) { "" }
        var i = 0
        var s = ""
        var length = s.length
        var c = 3.toChar()
        var i1 = -1
        while (true) {
            i1++
            var s1 = s.substring(i1, i1 + c.code)
            ss[i++] = decodeString(55, toXorChars(s1))
            i1 += c.code
            if (i1 >= length)
                break
            c = s[i1]
        }
        // This pass uses its own packed source, a first length of 12 and key 43 instead of 55.
        run {
            var s = ""
            var length = s.length
            var c = 12.toChar()
            var i1 = -1
            while (true) {
                i1++
                var s1 = s.substring(i1, i1 + c.code)
                ss[i++] = decodeString(43, toXorChars(s1))
                i1 += c.code
                if (i1 >= length)
                    break
                c = s[i1]
            }

        }

        // The table must be assigned here, because the Native.load call below reads from it.
        strings = ss

        foundation = Native.load(
            strings[1],
            NativeInteropFoundationMac::class.java,
            mapOf(
                strings[14] to strings[11]
            )
        )
    }

    // XORs each character with the key and a position-dependent mask.
    private fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask cycles every 7 characters, so index 7 uses the same 127 as index 0.
            val mask = when (index % 7) {
                0 -> 127
                1 -> 65
                2 -> 98
                3 -> 60
                4 -> 11
                5 -> 39
                else -> 59
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return chars.concatToString().intern()
    }

    private fun toXorChars(s: String): CharArray {
        val cs = s.toCharArray()
        // Only a one-character input gets the extra xor with 59.
        if (cs.size < 2)
            cs[0] = (cs[0].code xor 59).toChar()
        return cs
    }
}
