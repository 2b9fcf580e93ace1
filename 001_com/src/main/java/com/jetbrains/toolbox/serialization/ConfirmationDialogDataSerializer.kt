/*
 * Converts ConfirmationDialogData to and from a four-element structured form. The descriptor is
 * built once in init and reused by every call. deserialize gathers values into locals plus a
 * presence bitmask and leaves all checking to the ConfirmationDialogData constructor. serialize
 * hands field writing to ConfirmationDialogData.writeSelf. AppDescriptor.key decides whether
 * elements are read one at a time or in runs.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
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
object ConfirmationDialogDataSerializer :HJ<ConfirmationDialogData> {
  private val strings : Array<String>
  override val descriptor : GB
  init {
    // the strings are stored in two encrypted blocks of length-prefixed chunks, each with its own key
    val decoded = Array<String>(8) {""}
    var count = 0
    var data = ""
    var length = data.length
    var chunkLength = 5
    var key = 83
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
        key = 104
        index = -1
        secondBlock = true
      } else {
        break
      }
    }
    strings = decoded
    // The size 4 matches the four registrations below and the element indices 0 to 3 used by
    // deserialize and writeSelf.
    val generatedDescriptor = H5(strings[3], this, 4)
    generatedDescriptor.a(strings[5], false)
    generatedDescriptor.a(strings[1], false)
    generatedDescriptor.a(strings[2], false)
    generatedDescriptor.a(strings[7], false)
    descriptor = generatedDescriptor
  }

  override fun b() : Array<Gj<*>> {
    return HK.a(this)
  }

  override fun deserialize(decoder : Hd) : ConfirmationDialogData {
    // marker is read once per call, so whether it is null governs the whole decode.
    val marker = AppDescriptor.key
    val descriptor = this.descriptor
    var seen = 0
    var title : String? = null
    var message : String? = null
    var confirmText : String? = null
    var cancelText : String? = null
    val composite : G9 = decoder.e(descriptor)
    run decoding@{
      // When composite.b() is true, all four values are read in order and seen becomes
      // Int.MAX_VALUE, which sets every bit the constructor checks. With a null marker, the loop
      // still runs afterwards.
      if(composite.b()) {
        title = composite.i(descriptor, 0)
        message = composite.i(descriptor, 1)
        confirmText = composite.i(descriptor, 2)
        cancelText = composite.i(descriptor, 3)
        seen = Int.MAX_VALUE
        if(marker != null) return@decoding
      }
      while(true) {
        val elementIndex = composite.b(descriptor)
        // without a key, reading an element also reads all following ones
        val first = when(elementIndex) {
          -1 -> break
          0 -> {
            title = composite.i(descriptor, 0)
            seen = seen or 1
            if(marker != null) continue
            1
          }
          1, 2, 3 -> elementIndex
          else -> throw bo(elementIndex)
        }
        // Example with a null marker: index 2 skips this block, reads confirmText and cancelText,
        // adds 4 and 8 to seen, then breaks. The title and message bits stay clear, so the
        // constructor throws.
        if(first <= 1) {
          message = composite.i(descriptor, 1)
          seen = seen or 2
          if(marker != null) continue
        }
        if(first <= 2) {
          confirmText = composite.i(descriptor, 2)
          seen = seen or 4
          if(marker != null) continue
        }
        cancelText = composite.i(descriptor, 3)
        seen = seen or 8
        // With a non-null marker, the loop keeps fetching indices until it gets -1.
        if(marker == null) break
      }
    }
    // This runs after both the fast path and the loop, before construction, so a constructor
    // failure comes after it.
    composite.a(descriptor)
    return ConfirmationDialogData(seen, title, message, confirmText, cancelText, null)
  }

  override fun a() : Array<Gj<*>> {
    // There is one Il.b entry per element, matching the four String fields.
    return arrayOf(Il.b, Il.b, Il.b, Il.b)
  }

  override fun serialize(encoder : Hf, value : ConfirmationDialogData) {
    val descriptor = this.descriptor
    val output : Hb = encoder.b(descriptor)
    ConfirmationDialogData.writeSelf(value, output, descriptor)
    output.a(descriptor)
  }

  /**
   * This is the same scheme as in ConfirmationDialogData but with 0x5a. decode below uses its own
   * salts and keys.
   */
  private fun unmask(chunk : String) : CharArray {
    val chars = chunk.toCharArray()
    if(chars.size < 2) {
      chars[0] = (chars[0].code xor 0x5a).toChar()
    }
    return chars
  }

  private fun decode(key : Int, chars : CharArray) : String {
    for(i in chars.indices) {
      val salt = when (i % 7) {
        0->101
        1->15
        2->127
        3->56
        4->62
        5->86
        else->90
      }
      chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
  }

}
