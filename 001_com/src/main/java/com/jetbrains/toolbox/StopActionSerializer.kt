/*
 * Implements HJ for StopAction, which has one nullable string field at element index 0. serialize
 * delegates to StopAction.writeSelf between encoder.b and output.a. deserialize reads the field,
 * tracks it in a bit mask and builds StopAction from both. descriptor takes its names from
 * strings, which decodeStrings fills once at object initialization, so strings must be declared
 * first.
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
object StopActionSerializer : HJ<StopAction> {
  private val strings: Array<String> = decodeStrings()

  override val descriptor: GB = run {
      // The count 1 matches the single element name added below, strings[3], at index 0.
      val _descriptor = H5(strings[0], this,
          1)
      _descriptor.a(strings[3], false);
      _descriptor
    }

  override fun b(): Array<Gj<*>> =
    HK.a(this)

  override fun serialize(encoder: Hf, instance: StopAction) {
    val output = encoder.b(descriptor)
    StopAction.writeSelf(instance, output, descriptor)
    output.a(descriptor)
  }

  override fun deserialize(decoder: Hd): StopAction {
    var seenBitMask: Int = 0
    var local0: String? = null
    val stringsCopy = Guard.stringCache
    val input: G9 = decoder.e(descriptor)
    run l0@{
      // When input.b() is true, the single field is read at once and the mask is set to
      // 0x7fffffff; a null Guard.stringCache then returns before the loop.
      if(input.b()) {
        local0 = input.i(descriptor, 0)
        seenBitMask = 0x7fffffff
        if(stringsCopy == null) return@l0
      }
      loop@while(true) {
        // Each pass gets a field index: -1 ends the loop, 0 reads the field and sets bit 1, and
        // any other index throws bo with that index. With Guard.stringCache null the loop keeps
        // going until -1; otherwise it breaks after the first field read.
        val iThSymbol = input.b(descriptor)
        when(iThSymbol) {
          -1 -> break@loop
            0 -> {  local0 = input.i(descriptor, 0); seenBitMask = seenBitMask or 1
            if(stringsCopy == null) continue@loop
          }
        else -> throw bo(iThSymbol)
        }
        break@loop
      }
    }

    input.a(descriptor)
    return StopAction(seenBitMask, local0, null)
  }

  override fun a(): Array<Gj<*>> =
    arrayOf(
      Il.b
    )

  // Decodes the XOR-encoded string table; after each chunk, the next char holds the next chunk's length.
  private fun decodeStrings(): Array<String> {
    // The two passes below fill these five slots in order and share the stringsIndex counter; the
    // second pass restarts at offset -1 with key 24 and a first length of 2.
    val resultStrings: Array<String> = arrayOfNulls<String>(5) as Array<String>
    var stringsIndex = 0
    var strLen: Int = ""
        .length
    var delimiterCharBase: Char = '\n'
    var offsetInBytes: Int = -1
    while (true) {
      val key = 72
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
    delimiterCharBase = '\u0002'
    offsetInBytes = -1
    while (true) {
      val key = 24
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
    // Only single-char chunks get this extra XOR with 0x29; longer ones go to decodeString
    // untouched.
    if (charArrayWrittenBE.size < 2) {
      charArrayWrittenBE[0] = (charArrayWrittenBE[0]
          .code xor 0x29)
          .toChar()
    }
    return charArrayWrittenBE
  }

  private fun decodeString(key: Int, message: CharArray): String {
    for (i1 in message.indices) {
      val i2: Int = key xor (when (i1 % 7) {
          0 -> 0x36
          1 -> 0x10
          2 -> 0x50
          3 -> 0xe
          4 -> 0x2e
          5 -> 0x71
          else -> 0x29
      })
      message[i1] = (message[i1]
          .code xor i2)
          .toChar()
    }
    return String(message).intern()
  }
}
