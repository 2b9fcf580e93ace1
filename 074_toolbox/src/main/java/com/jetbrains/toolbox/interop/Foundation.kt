/*
 * Calls into the Objective-C runtime through JNA. The init block loads the library named in the
 * string table and takes the message-send Function straight from the proxy's native library. Each
 * invoke turns a method name into a selector, puts the receiver and selector in front of the
 * arguments, and wraps the returned long in an ID. The strings field is declared before init, so
 * its table exists before init reads it.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.BaseSetting
import com.sun.jna.Function
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import kotlin.jvm.JvmStatic
import org.tinylog.kotlin.Logger

@Suppress("UNUSED")
object Foundation {
    private val strings: Array<String> = loadStrings()
    private val foundation: NativeInteropFoundationMac
    private val myObjcMsgSend: Function

    init {
        try {
            // POINTER_SIZE shl 3 turns bytes into bits, so 8 logs 64; a failure here is only
            // logged and loading goes on.
            Logger.info("""${strings[15]}${Native.POINTER_SIZE shl 3}${strings[10]}""")
        } catch (e: Throwable) {
            Logger.error(e, strings[5])
        }
        foundation = Native.load(
            strings[21],
            NativeInteropFoundationMac::class.java,
            mapOf(
                strings[18] to strings[7]
            )
        )
        // Native.load returns a proxy whose handler is a Library.Handler; the Function is fetched
        // once here and reused by every invoke.
        myObjcMsgSend =
            (java.lang.reflect.Proxy.getInvocationHandler(foundation) as Library.Handler).nativeLibrary.getFunction(
                strings[12]
            )
    }

    // Unpacks the encoded string table: every entry is preceded by its length
    private fun loadStrings(): Array<String> {
        // Fills 22 slots in two parts. Each step skips the length char, decodes the next
        // entryLength chars, then reads the next length from the char after that entry.
        val table = Array(22) { "" }
        var index = 0
        var packed = ""
        var length = "".length
        var entryLength = '2'.code
        var key = 25
        var pos = -1
        var secondPart = false
        while (true) {
            pos++
            table[index++] = decode(key, toChars(packed.substring(pos, pos + entryLength)))
            pos += entryLength
            if (pos < length) {
                entryLength = packed[pos].code
                continue
            }
            if (secondPart) {
                break
            }
            // The second part starts over with key 107 and a first entry length of 6; the loop
            // stops after that part's last entry.
            secondPart = true
            packed = ""
            length = "".length
            entryLength = '\u0006'.code
            key = 107
            pos = -1
        }
        return table
    }

    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        // Only a one-character input gets the extra mask of 0x53.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x53).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The per-char mask cycles with the index modulo 7, XORed together with the key.
            val mask = when (i % 7) {
                0 -> 16
                1 -> 99
                2 -> 22
                3 -> 22
                4 -> 53
                5 -> 14
                else -> 83
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    /**
     * The result holds the receiver, then the selector, then the arguments, so two arguments give
     * an array of four.
     */
    private fun prepInvoke(id: ID, selector: Pointer, args: Array<out Any?>) =
        arrayOfNulls<Any>(args.size + 2).apply {
            set(0, id)
            set(1, selector)
            System.arraycopy(args, 0, this, 2, args.size)
        }

    @JvmStatic
    fun getClass(name: String): ID = foundation.objc_getClass(name)

    @JvmStatic
    fun invoke(
        obj: ID,
        method: String,
        vararg args: Any?,
    ): ID = invoke(obj, createSelector(method), *args)

    @JvmStatic
    fun invoke(obj: ID, method: Pointer, vararg args: Any?): ID {
        // The native result is read as a long and kept as the ID's value.
        val id = ID(myObjcMsgSend.invokeLong(prepInvoke(obj, method, args)))
        if (!BaseSetting.isActive()) {
            cachedStrings = arrayOfNulls(3)
        }
        return id
    }

    @JvmStatic
    fun createSelector(sel: String): Pointer = foundation.sel_registerName(sel)

    @JvmStatic
    fun convertCFEncodingToNS(cfEncoding: Long) =
        Foundation.foundation.CFStringConvertEncodingToNSStringEncoding(cfEncoding) and 0xFFFFFFFFFFL

    @JvmStatic
    fun nsString(str: String): ID = NSString.create(str)
}
