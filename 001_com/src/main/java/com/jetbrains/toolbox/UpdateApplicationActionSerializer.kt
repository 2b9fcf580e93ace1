/*
 * Implements HJ for UpdateApplicationAction, which carries two nullable string fields at element
 * indices 0 and 1. serialize delegates to UpdateApplicationAction.writeSelf between encoder.b and
 * output.a. deserialize reads the fields by index, records in a bit mask which ones were seen, and
 * passes both to the constructor. strings is decoded once at object initialization and must
 * precede descriptor, which picks entries 5, 4 and 1 from it.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il

@Deprecated(
  message = "This synthesized declaration should not be used directly",
  replaceWith = ReplaceWith(""),
  level = DeprecationLevel.HIDDEN
)
@Suppress(names = arrayOf("UNCHECKED_CAST", "CANNOT_CHECK_FOR_EXTENSION"))
object UpdateApplicationActionSerializer : HJ<UpdateApplicationAction> {
  private val strings: Array<String> = decodeStrings()

  override val descriptor: GB = run {
      val _descriptor = H5(strings[5], this,
          2)
      _descriptor.a(strings[4], false);
      _descriptor.a(strings[1], false);
      _descriptor
    }

  override fun b(): Array<Gj<*>> =
    HK.a(this)

  override fun serialize(encoder: Hf, instance: UpdateApplicationAction) {
    val output = encoder.b(descriptor)
    UpdateApplicationAction.writeSelf(instance, output, descriptor)
    output.a(descriptor)
  }

  override fun deserialize(decoder: Hd): UpdateApplicationAction {
    var seenBitMask: Int = 0
    var local0: String? = null
    val stringsCopy = Guard.stringCache
    var local1: String? = null
    val input: G9 = decoder.e(descriptor)
    run l0@{
      // When input.b() is true, both fields are read in index order without the loop and the mask
      // becomes 0x7fffffff, which sets bits 1 and 2 along with every other bit below the sign bit.
      if(input.b()) {
        local0 = input.i(descriptor, 0)
        local1 = input.i(descriptor, 1)
        seenBitMask = 0x7fffffff
        if(stringsCopy == null) return@l0
      }
      loop@while(true) {
        val iThSymbol = input.b(descriptor)
        if(iThSymbol == -1) break@loop;
        when(iThSymbol) {
            0 -> {  local0 = input.i(descriptor, 0); seenBitMask = seenBitMask or 1
            // With Guard.stringCache null, continue goes back for the next index; otherwise
            // control falls through to the field 1 read below.
            if(stringsCopy == null) continue@loop
          }
          1 -> {    }
        else -> throw bo(iThSymbol)
        }
        local1 = input.i(descriptor, 1); seenBitMask = seenBitMask or 2
        if(stringsCopy != null) break@loop
      }
    }

    input.a(descriptor)
    // Null is passed last; either value may be null when its field was not read.
    return UpdateApplicationAction(seenBitMask, local0, local1, null)
  }

  override fun a(): Array<Gj<*>> =
    arrayOf(
      Il.b,
      Il.b
    )

  // Decodes the XOR-encoded string table; after each chunk, the next char holds the next chunk's length.
  private fun decodeStrings(): Array<String> {
    val resultStrings: Array<String> = arrayOfNulls<String>(6) as Array<String>
    var stringsIndex = 0
    var strLen: Int = ""
        .length
    var delimiterCharBase: Char = '\u0005'
    var offsetInBytes: Int = -1
    while (true) {
      val key = 51
      offsetInBytes++
      val str = "".substring(offsetInBytes, offsetInBytes + delimiterCharBase.toInt())
      val charArrayWrittenBE = prepareChars(str)
      val decodedString = decodeString(key, charArrayWrittenBE)
      resultStrings[stringsIndex++] = decodedString
      offsetInBytes += delimiterCharBase.toInt()
      if (offsetInBytes < strLen) {
        delimiterCharBase = ""[offsetInBytes]
      } else {
        break
      }
    }
    strLen = ""
        .length
    delimiterCharBase = '\u0007'
    offsetInBytes = -1
    while (true) {
      val key = 101
      offsetInBytes++
      val str = "".substring(offsetInBytes, offsetInBytes + delimiterCharBase.toInt())
      val charArrayWrittenBE = prepareChars(str)
      val decodedString = decodeString(key, charArrayWrittenBE)
      resultStrings[stringsIndex++] = decodedString
      offsetInBytes += delimiterCharBase.toInt()
      if (offsetInBytes < strLen) {
        delimiterCharBase = ""[offsetInBytes]
      } else {
        break
      }
    }
    return resultStrings
  }

  private fun prepareChars(str: String): CharArray {
    val charArrayWrittenBE: CharArray = str
        .toCharArray()
    // Only a one-char chunk gets XORed with 0x14 here; longer chunks rely on decodeString alone.
    if (charArrayWrittenBE.size < 2) {
      charArrayWrittenBE[0] = (charArrayWrittenBE[0]
          .code xor 0x14)
          .toChar()
    }
    return charArrayWrittenBE
  }

  private fun decodeString(key: Int, message: CharArray): String {
    for (i1 in message.indices) {
      val i2: Int = key xor (when (i1 % 7) {
          0 -> 0x4
          1 -> 0xd
          2 -> 0x6c
          3 -> 0x7
          4 -> 0x32
          5 -> 0x5b
          else -> 0x14
      })
      message[i1] = (message[i1]
          .code xor i2)
          .toChar()
    }
    // intern() lets equal decoded strings share one instance.
    return String(message).intern()
  }
}
