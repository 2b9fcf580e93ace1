/*
 * Turns a text token into a Value: whole numbers become an IntegerPart, and other tokens are
 * matched case-insensitively against a string table rebuilt at class load, each match yielding a
 * TextPart that holds a different table entry.
 */
package com.jetbrains.toolbox

// Reverses the position-keyed XOR applied to the embedded string table.
private fun decodeString(i: Int, cs: CharArray): String{
   val length = cs.size
   for (i2 in 0 until length) {
      val c = cs[i2]
      val i7 = when (i2 % 7) {
         0 -> 59
         1 -> 56
         2 -> 103
         3 -> 45
         4 -> 99
         5 -> 48
         else -> 16
      }
      cs[i2] = (c.toInt() xor (i xor i7)).toChar()
   }
   return String(cs).intern()
}

// Single-character segments get an extra XOR on their only character.
private fun toXorChars(s: String): CharArray { var chars = s.toCharArray()
   if (chars.size < 2){
      chars[0] = (chars[0].toInt() xor 16).toChar()
   }
   return chars
}

class ValueParser private constructor() {
   companion object {
      // Each packed block holds length-prefixed segments; the first segment's length is fixed.
      @Suppress("UNCHECKED_CAST")
      private val strings: Array<String> = run {
         // Seventeen slots are filled in order from two packed blocks, the first decoded with key
         // 122 and the second with 98; the final cast relies on every slot having been written.
         val decoded = arrayOfNulls<String>(17)
         var arrIndex = 0

         var str1 = ""
         var length = str1.length
         var segmentLength = 7
         var j = -1
         // Segments are walked by length prefix: j starts at -1, so the first segment spans
         // indexes 0 to 6 (length 7); j then lands on 7, whose character gives the next length,
         // and the next segment starts at 8.
         while (true) {
            ++j
            decoded[arrIndex++] = decodeString(122, toXorChars(str1.substring(j, j + segmentLength)))
            j += segmentLength
            if (j >= length) {
               break
            }
            segmentLength = str1[j].toInt()
         }

         str1 = ""
         length = str1.length
         segmentLength = 5
         j = -1
         while (true) {
            ++j
            decoded[arrIndex++] = decodeString(98, toXorChars(str1.substring(j, j + segmentLength)))
            j += segmentLength
            if (j >= length) {
               break
            }
            segmentLength = str1[j].toInt()
         }

         decoded as Array<String>
      }
   }

   fun parse(s: String): Value {
      var value: Value
      // Anything toIntOrNull accepts, such as "-5", skips the text table entirely.
      val element = s.toIntOrNull()
      if (element != null) {
         value = IntegerPart(element)
      } else {
         value = when {
            s.equals(strings[12], ignoreCase = true) -> TextPart(strings[2])
            s.equals(strings[11], ignoreCase = true) -> TextPart(strings[0])
            s.equals("", ignoreCase = true) -> TextPart(strings[16])
            s.equals(strings[6], ignoreCase = true) -> TextPart(strings[4])
            s.equals(strings[8], ignoreCase = true) -> TextPart(strings[9])
            s.equals(strings[7], ignoreCase = true) -> TextPart(strings[10])
            // Three different inputs share one result here, and any input matching no entry falls
            // through to strings[1].
            s.equals(strings[13], ignoreCase = true) ||
                  s.equals(strings[15], ignoreCase = true) ||
                  s.equals(strings[14], ignoreCase = true) -> TextPart(strings[3])
            else -> TextPart(strings[1])
         }
      }
      return value
   }
}
