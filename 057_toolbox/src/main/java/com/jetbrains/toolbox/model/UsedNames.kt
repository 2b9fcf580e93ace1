/*
 * Holds a list of names serialized under the key used_names, defaulting to an empty list. Equality
 * and hashing depend only on that list, and toString prefixes it with a label from the companion's
 * strings table. The companion's writeSelf writes the list element. It skips the element when the
 * list equals the default, unless the encoder asks for defaults.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlin.jvm.JvmStatic

@Serializable class UsedNames(
  @SerialName("used_names") val usedNames: List<String> = emptyList(),
)
{
  override fun toString(): String = strings[2] + usedNames + ""

  override fun hashCode(): Int = usedNames.hashCode()

  override fun equals(other: Any?): Boolean {
    // Identity short-circuits to true; otherwise the other object must be a UsedNames with an
    // equal list.
    if(this !== other) {
      if(other is UsedNames) {
        if(usedNames == other.usedNames)
            return true
      }
      return false
    }
    return true
  }

  companion object
  {
    private val strings: Array<String>

    init {
      val table = arrayOfNulls<String>(5)
      val next = unpack(table, 0, "", 9, 10)
      unpack(table, next, "", 6, 41)
      strings = table as Array<String>
    }

    @JvmStatic fun writeSelf(self: UsedNames, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      // An empty list is left out of the output unless shouldEncodeElementDefault returns true for
      // element 0.
      if(self.usedNames != emptyList<String>() || output.shouldEncodeElementDefault(serialDesc, 0))
          output.encodeSerializableElement(serialDesc, 0, ListSerializer(String.serializer()), self.usedNames)
    }

    // Reads length-prefixed encoded chunks from the source; returns the next free slot
    private fun unpack(into: Array<String?>, start: Int, source: String, firstLength: Int, key: Int): Int {
      var next = start
      var length = firstLength
      var offset = 0
      while(true) {
        into[next++] = decrypt(key, decodeString(source.substring(offset, offset + length)))
        offset += length
        if(offset >= source.length)
            return next
        length = source[offset].code
        offset++
      }
    }

    private fun decrypt(i: Int, cs: CharArray): String {
      val n = cs.size
      var m = 0
      while(m < n) {
        val mask = when(m % 7) {
          0 -> 98
          1 -> 88
          2 -> 35
          3 -> 82
          4 -> 31
          5 -> 31
          else -> 49
        }
        // The masks at positions 4 and 5 are equal; with key 10, index 0 XORs each char by 10 xor
        // 98, which is 104.
        cs[m] = (cs[m].code xor (i xor mask)).toChar()
        m++
      }
      return String(cs).intern()
    }

    private fun decodeString(s: String): CharArray {
      val n = s.toCharArray()
      if((n.size) < (2))
          // Single-character chunks are XORed with 0x31 before decrypt runs.
          n[0] = (((n[0].code) xor (0x31)).toChar())
      return n
    }
  }
}
