/*
 * Calls the macOS Foundation and Objective-C runtime through JNA. The first use of the object runs
 * init, which loads Foundation and fetches objc_msgSend from that same native library. Every
 * message send goes through invoke: a string selector is registered first, then the receiver and
 * selector are put in front of the caller's arguments and the native result is wrapped as an ID.
 * The other helpers look up, create and register classes, add methods and convert strings.
 */
package com.jetbrains.toolbox.platform.os.mac.interop

import com.sun.jna.Callback
import com.sun.jna.Function
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.lang.reflect.Proxy
import org.tinylog.kotlin.Logger

/* ktlint-disable */

object Foundation {
    /**
     * Creates a pool with alloc then init when constructed and drains it in close, so objects
     * autoreleased inside a use block are released at its end.
     */
    class NSAutoreleasePool : AutoCloseable {
        private val pool: ID = Foundation.invoke(Foundation.invoke(Foundation.getClass("NSAutoreleasePool"), "alloc"), "init")
        override fun close() {
            Foundation.invoke(pool, "drain")
        }
    }

    const val kCFStringEncodingUTF16LE = 0x14000100

    private val foundation: FoundationLibrary
    private val myObjcMsgSend: Function

    init {
        try {
            // POINTER_SIZE is in bytes, and shifting left by 3 multiplies by 8, so 8 bytes logs
            // 64-bit. A failure here is only logged, and loading continues.
            Logger.info("Loaded JNA ${Native.POINTER_SIZE shl 3}-bit")
        } catch (t: Throwable) {
            Logger.error(t, "Failed to load JNA")
        }
        foundation = Native.load("Foundation", FoundationLibrary::class.java, mapOf("jna.encoding" to "UTF8"))
        val handler = Proxy.getInvocationHandler(foundation) as Library.Handler
        val lib = handler.nativeLibrary
        myObjcMsgSend = lib.getFunction("objc_msgSend")
    }

    private fun prepInvoke(id: ID, selector: Pointer, args: Array<out Any?>): Array<Any?> {
        // Argument layout for objc_msgSend: receiver, then selector, then the caller's values, so
        // two arguments give an array of four.
        val invokArgs = arrayOfNulls<Any>(args.size + 2)
        invokArgs[0] = id
        invokArgs[1] = selector
        System.arraycopy(args, 0, invokArgs, 2, args.size)
        return invokArgs
    }

    @JvmStatic
    fun getClass(name: String): ID {
        return foundation.objc_getClass(name)
    }

    @JvmStatic
    operator fun invoke(obj: ID, method: String, vararg args: Any?): ID {
        return invoke(obj, createSelector(method), *args)
    }

    @JvmStatic
    operator fun invoke(obj: ID, method: Pointer, vararg args: Any?): ID {
        // The native return is always read as a long and wrapped as an ID, whatever the method
        // really returns.
        return ID(myObjcMsgSend.invokeLong(prepInvoke(obj, method, args)))
    }

    @JvmStatic
    fun createSelector(sel: String): Pointer {
        return foundation.sel_registerName(sel)
    }

    @JvmStatic
    fun convertCFEncodingToNS(cfEncoding: Long): Long {
        // The mask keeps only the low 40 bits of the converted value.
        return foundation.CFStringConvertEncodingToNSStringEncoding(cfEncoding) and 0xFFFFFFFFFFL
    }

    @JvmStatic
    fun nsString(str: String): ID {
        return NSString.create(str)
    }

    @JvmStatic
    fun allocateObjcClassPair(superclass: ID, name: String): ID {
        // The final 0 asks for no extra bytes per class. Methods are added before the class is
        // passed to registerObjcClassPair.
        return foundation.objc_allocateClassPair(superclass, name, 0)
    }

    @JvmStatic
    fun registerObjcClassPair(cls: ID) {
        foundation.objc_registerClassPair(cls)
    }

    @JvmStatic
    fun addMethod(cls: ID, selector: Pointer, callback: Callback, types: String): Boolean {
        return foundation.class_addMethod(cls, selector, callback, types)
    }

    @JvmStatic
    fun toStringViaUTF8(cfString: ID): String? {
        // A nil string, or a nil UTF8String result, returns null instead of reading from address
        // 0.
        if (cfString.longValue() == 0L) {
            return null
        }
        val cString = invoke(cfString, "UTF8String")
        if (cString.longValue() == 0L) return null
        return Pointer(cString.longValue()).getString(0, "UTF-8")
    }
}
