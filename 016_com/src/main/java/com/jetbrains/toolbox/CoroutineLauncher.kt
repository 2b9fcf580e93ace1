/*
 * Hands a caller's block to Cv.a wrapped in a WorkerTaskRunner, and keeps a private name string
 * rebuilt at class load by a position-keyed XOR.
 */
package com.jetbrains.toolbox

import b.a.C8
import b.a.CZ
import b.a.Cv
import b.a.Dg
import kotlin.e.tZ
import kotlin.jvm.a.vp
import kotlin.si

// Reverses the position-keyed XOR applied to the embedded string.
private fun decodeString(i: Int, cs: CharArray): String{
   val length = cs.size
   // Each character is XORed with i combined with one of seven keys picked by its index modulo 7,
   // so index 8 reuses the key of index 1.
   for (i2 in 0 until length) {
      val c = cs[i2]
      val i7 = when (i2 % 7) {
         0 -> 29
         1 -> 28
         2 -> 110
         3 -> 124
         4 -> 111
         5 -> 67
         else -> 41
      }
      cs[i2] = (c.toInt() xor (i xor i7)).toChar()
   }
   return String(cs).intern()
}

// Single-character strings get an extra XOR on their only character.
private fun toXorChars(s: String): CharArray { var chars = s.toCharArray()
   if (chars.size < 2){
      chars[0] = (chars[0].toInt() xor 41).toChar()
   }
   return chars
}

object CoroutineLauncher {
   @JvmField
   private val parameterName: String = decodeString(3, toXorChars(""))

   fun launch(block: vp<si>) {
      Cv.a(
         Dg.a as CZ,
         C8.a() as tZ,
         null,
         WorkerTaskRunner(block, null),
         2,
         null
      )
   }
}
