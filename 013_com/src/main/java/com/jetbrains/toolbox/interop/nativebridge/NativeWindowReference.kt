/*
 * Wraps CoroutineLauncher.launch as a one-argument Kotlin function reference, so calling it with a
 * callback hands that callback straight to launcher.launch. The FunctionReference base class gets
 * its owner, signature and name from the overrides below. The signature and name come from a
 * strings table that is decoded once, in the companion.
 */
package com.jetbrains.toolbox.interop.nativebridge

import com.jetbrains.toolbox.CoroutineLauncher

import kotlin.jvm.internal.FunctionReference
import kotlin.reflect.KDeclarationContainer

/**
 * The arity of 1 passed to FunctionReference matches the single callback parameter of invoke.
 */
internal class NativeWindowReference(private val launcher: CoroutineLauncher) : FunctionReference(1, launcher), (() -> Unit) -> Unit {
    override operator fun invoke(p1: () -> Unit) { setHandler(p1) }

    fun setHandler(p0: () -> Unit) { return launcher.launch(p0) }

    override fun getOwner(): KDeclarationContainer = CoroutineLauncher::class

    /**
     * The signature uses the first table entry, and name uses the third.
     */
    override fun getSignature(): String = strings[0]

    override val name: String get() = strings[2]

    companion object {
      // Decoded from a packed table of length-prefixed chunks.
      private val strings: Array<String> = run {
        val array = arrayOfNulls<String>(3)
        var i = 0
        val packed = ""
        val length = packed.length
        var chunk = '!'.code
        var offset = -1
        while (true) {
          offset++
          array[i++] = decode(120, flipSingle(packed.substring(offset, offset + chunk)))
          offset += chunk
          // The loop stops once offset reaches the packed length. Otherwise the character at
          // offset gives the length of the next chunk.
          if (offset >= length) break
          chunk = packed[offset].code
        }
        @Suppress("UNCHECKED_CAST")
        array as Array<String>
      }

      private fun flipSingle(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x6b).toChar()
        return chars
      }

      private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
          val mask = when (index % 7) {
            0 -> 89
            1 -> 52
            2 -> 89
            3 -> 67
            4 -> 21
            5 -> 27
            else -> 107
          }
          // With key 120, index 9 falls on case 2, so it is XORed with 120 xor 89 = 33.
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
      }
    }
}
