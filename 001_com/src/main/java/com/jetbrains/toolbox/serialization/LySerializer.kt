/*
 * Converts NamedEntry2 to and from a two-element structured form: text at index 0 and optionalText
 * at index 1. init builds the descriptor from this object's own string table. deserialize collects
 * both values and a presence bitmask for the NamedEntry2 constructor, and serialize defers to
 * NamedEntry2.writeSelf. As in ConfirmationDialogDataSerializer, AppDescriptor.key chooses between
 * reading single elements and reading runs.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.a.Gx
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hb
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il

@Deprecated(
  message = "This synthesized declaration should not be used directly",
  replaceWith = ReplaceWith(expression = ""),
  level = DeprecationLevel.HIDDEN
)
object LySerializer :HJ<NamedEntry2> {
  private val strings : Array<String>
  override val descriptor : GB
  init {
    // the strings are stored in two encrypted blocks of length-prefixed chunks, each with its own key
    val decoded = Array<String>(6) {""}
    var count = 0
    var data = ""
    var length = data.length
    var chunkLength = 8
    var key = 33
    var index = -1
    var secondBlock = false
    while(true) {
      index++
      decoded[count++] = decode(key, unmask(data.substring(index, index + chunkLength)))
      index += chunkLength
      if(index < length) {
        chunkLength = data[index].code
      } else if(!secondBlock) {
        data = ""
        length = data.length
        chunkLength = 7
        key = 108
        index = -1
        secondBlock = true
      } else {
        break
      }
    }
    strings = decoded
    val generatedDescriptor = H5(strings[3], this, 2)
    // Both elements are registered with true, unlike the false used for all four
    // ConfirmationDialogData elements.
    generatedDescriptor.a(strings[2], true)
    generatedDescriptor.a(strings[0], true)
    descriptor = generatedDescriptor
  }

  override fun b() : Array<Gj<*>> {
    return HK.a(this)
  }

  override fun deserialize(decoder : Hd) : NamedEntry2 {
    val descriptor = this.descriptor
    val marker = AppDescriptor.key
    var seen = 0
    var text : String? = null
    var optionalText : String? = null
    val composite : G9 = decoder.e(descriptor)
    run decoding@{
      if(composite.b()) {
        text = composite.i(descriptor, 0)
        // Element 1 goes through composite.b with Il.b rather than composite.i, matching the
        // second entry returned by a().
        optionalText = composite.b(descriptor, 1, Il.b)
        seen = Int.MAX_VALUE
        if(marker != null) return@decoding
      }
      while(true) {
        val elementIndex = composite.b(descriptor)
        // without a key, reading an element also reads the following one
        when(elementIndex) {
          -1 -> break
          0 -> {
            text = composite.i(descriptor, 0)
            seen = seen or 1
            if(marker != null) continue
          }
          // Index 1 does nothing here and drops through to the shared read of element 1 below.
          1 -> {}
          else -> throw bo(elementIndex)
        }
        // The current optionalText is passed as the fourth argument. Example with a null marker:
        // index 0 sets seen to 1, this read makes it 3, and the loop breaks.
        optionalText = composite.b(descriptor, 1, Il.b, optionalText)
        seen = seen or 2
        if(marker == null) break
      }
    }
    composite.a(descriptor)
    return NamedEntry2(seen, text, optionalText, null)
  }

  override fun a() : Array<Gj<*>> {
    // Entries follow element order: plain Il.b for text, and Il.b wrapped by Gx.a for
    // optionalText.
    return arrayOf(Il.b, Gx.a(Il.b))
  }

  override fun serialize(encoder : Hf, value : NamedEntry2) {
    val descriptor = this.descriptor
    val output : Hb = encoder.b(descriptor)
    NamedEntry2.writeSelf(value, output, descriptor)
    output.a(descriptor)
  }

  /**
   * Only one-character chunks are changed, here by XOR with 2.
   */
  private fun unmask(chunk : String) : CharArray {
    val chars = chunk.toCharArray()
    if(chars.size < 2) {
      chars[0] = (chars[0].code xor 2).toChar()
    }
    return chars
  }

  private fun decode(key : Int, chars : CharArray) : String {
    for(i in chars.indices) {
      val salt = when (i % 7) {
        0->41
        1->60
        2->92
        3->43
        4->65
        5->21
        else->2
      }
      chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
  }

}
