package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.lang.reflect.Proxy
import org.tinylog.kotlin.Logger

/**
 * Native bridge to MacOS Foundation
 */
object Foundation {
    private val lookupStrings: Array<String> = decodeStringTable()

    private val foundation: NativeInteropFoundationMac
    private val myObjcMsgSend: com.sun.jna.Function

    init {
        val r = Native.POINTER_SIZE shl 3
        try {
            Logger.info(lookupStrings[14] + r + lookupStrings[1])
        } catch (e: Throwable) {
            Logger.error(e, lookupStrings[8])
        }
        foundation = Native.load(
            lookupStrings[18],
            NativeInteropFoundationMac::class.java,
            mapOf(lookupStrings[6] to lookupStrings[7])
        )
        myObjcMsgSend = (Proxy.getInvocationHandler(foundation) as Library.Handler)
            .nativeLibrary
            .getFunction(lookupStrings[9])
    }

    /**
     * Get the `Objective-C` class from the `Foundation` namespace.
     * @param name The name of the `Class` object
     * @return A `Class` object
     */
    @JvmStatic
    fun getClass(name: String): ID = foundation.objc_getClass(name)

    /**
     * Invoke a [method] on the object specified by [obj] and [args]
     * @param obj The object
     * @param method The method
     * @param args The object arguments
     * @return Performs a call to the FoundationObject  `objc_msgSend` function.
     */
    @JvmStatic
    operator fun invoke(obj: ID, method: String, vararg args: Any): ID {
        return invoke(obj, createSelector(method), *args)
    }

    /**
     * Invoke a [method] on the object specified by [obj] and [args]
     * @param obj The object
     * @param args The object arguments
     * @return Performs a call to the FoundationObject  `objc_msgSend` function.
     */
    @JvmStatic
    operator fun invoke(obj: ID, method: Pointer, vararg args: Any): ID {
        return ID(myObjcMsgSend.invokeLong(prepInvoke(obj, method, args)))
    }

    private fun prepInvoke(id: ID, selector: Pointer, args: Array<out Any>): Array<Any?> {
        val arr = arrayOfNulls<Any>(2 + args.size)
        arr[0] = id
        arr[1] = selector
        System.arraycopy(args, 0, arr, 2, args.size)
        return arr
    }

    /**
     * Create a `Pointer` to a `ID`, [sel]
     */
    @JvmStatic
    fun createSelector(sel: String): Pointer = foundation.sel_registerName(sel)

    /**
     * Converts a CFStringEncoding to its NSStringEncoding equivalent.
     * @param cfEncoding The CFStringEncoding value
     */
    @JvmStatic
    fun convertCFEncodingToNS(cfEncoding: Long): Long = foundation.CFStringConvertEncodingToNSStringEncoding(cfEncoding).toLong() and 0xFFFFFFFFFFL

    /**
     * Very simple wrapper to [NSString.create]
     * @param str The string to wrap
     * @return MacOS/`Objective-C` `NSSTring`
     */
    @JvmStatic
    fun nsString(str: String): ID = NSString.create(str)

    const val kCFStringEncodingUTF16LE = 0x14000100

    // Strings are stored as XOR-masked, length-prefixed chunks in two segments
    private fun decodeStringTable(): Array<String> {
        val table = arrayOfNulls<String>(22)
        var index = 0
        val segments = arrayOf("", "")
        val firstChunkLengths = intArrayOf(3, 30)
        val keys = intArrayOf(10, 43)
        for (segment in segments.indices) {
            val data = segments[segment]
            val length = data.length
            var chunkLength = firstChunkLengths[segment]
            var pos = -1
            while (true) {
                pos++
                table[index++] = decodeChunk(keys[segment], prepareChunk(data.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= length) break
                chunkLength = data[pos].code
            }
        }
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    private fun prepareChunk(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x78).toChar()
        }
        return chars
    }

    private fun decodeChunk(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 37
                1 -> 59
                2 -> 47
                3 -> 71
                4 -> 11
                5 -> 61
                else -> 120
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
