package com.jetbrains.toolbox.model

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.BooleanSerializer
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

/**
 * (!) Do not edit, automatically generated.
 */
@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
public object HtmlContentSerializer : GeneratedSerializer<HtmlContent> {
  private val STRINGS: Array<String> = run {
    fun toXorChars(string: String): CharArray {
      val result = string.toCharArray()
      if (result.size < 2) {
          result[0] = (result[0].code xor 125).toChar()
      }
      return result
    }
    fun decodeString(initVector: Int, chars: CharArray): String {
      for (i in chars.indices) {
          chars[i] = (chars[i].code xor (initVector xor when (i % 7) {
              0 -> 101
              1 -> 68
              2 -> 31
              3 -> 23
              4 -> 41
              5 -> 90
              else -> 125
          })).toChar()
      }
      return String(chars).intern()
    }
    val strings = arrayOfNulls<String>(6)
    var si = 0
    var strData = ""
    var strBlockLen = strData.length
    var charBlockLen = 7
    var charBlockOffset = -1
    var decodeVector = 75
    var lastBlock = false
    // Each entry is preceded by its length; the second block uses another key.
    while (true) {
      charBlockOffset++
      val encodedString = strData.substring(charBlockOffset, charBlockOffset + charBlockLen)
      strings[si++] = decodeString(decodeVector, toXorChars(encodedString))
      charBlockOffset += charBlockLen
      if (charBlockOffset < strBlockLen) {
          charBlockLen = strData[charBlockOffset].code
      } else if (!lastBlock) {
          strData = ""
          strBlockLen = strData.length
          charBlockLen = 26
          charBlockOffset = -1
          decodeVector = 91
          lastBlock = true
      } else {
          break
      }
    }
    @Suppress("UNCHECKED_CAST")
    strings as Array<String>
  }

  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(STRINGS[4], this, 2).apply {
    addElement(STRINGS[2], false)
    addElement(STRINGS[5], false)
  }

  override fun serialize(encoder: Encoder, value: HtmlContent) {
    encoder.beginStructure(descriptor)
       .apply {
            HtmlContent.write(value, this, descriptor)
            endStructure(descriptor)
       }
  }

  override fun deserialize(decoder: Decoder): HtmlContent {
    val desc = descriptor
    var seen1 = 0
    var local0: String? = null
    var local1: Boolean = false
    decoder.beginStructure(desc).apply {
      if (this.decodeSequentially()) {
        local0 = this.decodeStringElement(desc, 0)
        local1 = this.decodeBooleanElement(desc, 1)
        seen1 = Int.MAX_VALUE
      } else {
          while (true) {
              val idx = this.decodeElementIndex(desc)
              if (idx == -1) break
              when (idx) {
                0 -> {
                  local0 = this.decodeStringElement(desc, 0)
                  seen1 = seen1 or 1
                }
                1 -> {
                  local1 = this.decodeBooleanElement(desc, 1)
                  seen1 = seen1 or 2
                }
                else -> {
                  throw UnknownFieldException(idx)
                }
              }
          }
      }
      this.endStructure(desc)
      return HtmlContent(seen1, local0, local1, null)
    }
  }

  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
    StringSerializer,
    BooleanSerializer,
  )
}
