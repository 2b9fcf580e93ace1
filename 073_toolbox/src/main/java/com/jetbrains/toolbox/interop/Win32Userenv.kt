/*
 * Declares a JNA StdCall mapping for two Windows environment-block functions, loaded once into
 * INSTANCE with Unicode options so strings cross as wide characters.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.c_2
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

/**
 * JNA binding for the Windows user environment block functions.
 */
interface Win32Userenv : StdCallLibrary {
  fun CreateEnvironmentBlock(lpEnvironment: PointerByReference, phToken: c_2, inherit: Boolean): Boolean
  fun DestroyEnvironmentBlock(pEnvironment: Pointer): Boolean

  companion object {
    /**
     * Loading runs when the companion initializes, so a library that cannot be found fails on
     * first access to INSTANCE.
     */
    val INSTANCE: Win32Userenv = Native.load(xorDecode(28, xorChars("")), Win32Userenv::class.java, W32APIOptions.UNICODE_OPTIONS)

    private fun xorChars(s:String):CharArray { return s.toCharArray().also { if (it.size < 2) it[0] = (it[0].code xor 66).toChar() } }

    /**
     * The char array is XORed in place and the resulting string is interned.
     */
    private fun xorDecode(i:Int,a:CharArray):String { for(idx in a.indices) { val k=i xor when(idx%7){0->18;1->108;2->91;3->63;4->120;5->82;else->66}; a[idx]=(a[idx].code xor k).toChar() }
        return String(a).intern() } }

}
