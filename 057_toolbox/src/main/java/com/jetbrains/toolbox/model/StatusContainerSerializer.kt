package com.jetbrains.toolbox.model

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor

/**
 * (!) Do not edit, automatically generated.
 */
@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
public object StatusContainerSerializer : GeneratedSerializer<StatusContainer> {
  private val STRINGS: Array<String> = run {
    fun toXorChars(string: String): CharArray {
      val result = string.toCharArray()
      if (result.size < 2) {
          result[0] = (result[0].code xor 111).toChar()
      }
      return result
    }
    fun decodeString(initVector: Int, chars: CharArray): String {
      for (i in chars.indices) {
          chars[i] = (chars[i].code xor (initVector xor when (i % 7) {
              0 -> 10
              1 -> 53
              2 -> 48
              3 -> 97
              4 -> 15
              5 -> 93
              else -> 111
          })).toChar()
      }
      return String(chars).intern()
    }
    val strings = arrayOfNulls<String>(5)
    var si = 0
    var strData = ""
    var strBlockLen = strData.length
    var charBlockLen = 7
    var charBlockOffset = -1
    var decodeVector = 20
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
          charBlockLen = 6
          charBlockOffset = -1
          decodeVector = 50
          lastBlock = true
      } else {
          break
      }
    }
    @Suppress("UNCHECKED_CAST")
    strings as Array<String>
  }

  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(STRINGS[4], this, 1).apply {
    addElement(STRINGS[3], false)
  }

  override fun serialize(encoder: Encoder, value: StatusContainer) {
    encoder.beginStructure(descriptor)
       .apply {
            StatusContainer.write(value, this, descriptor)
            endStructure(descriptor)
       }
  }

  override fun deserialize(decoder: Decoder): StatusContainer {
    val desc = descriptor
    var seen1 = 0
    var local0: ContainerStatus? = null
    decoder.beginStructure(desc).apply {
      if (this.decodeSequentially()) {
        local0 = this.decodeSerializableElement(desc, 0, StatusSerializer)
        seen1 = Int.MAX_VALUE
      } else {
          while (true) {
              val idx = this.decodeElementIndex(desc)
              if (idx == -1) break
              when (idx) {
                0 -> {
                  local0 = this.decodeSerializableElement(desc, 0, StatusSerializer, local0)
                  seen1 = seen1 or 1
                }
                else -> {
                  throw UnknownFieldException(idx)
                }
              }
          }
      }
      this.endStructure(desc)
      return StatusContainer(seen1, local0, null)
    }
  }

  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
    StatusSerializer,
  )
}
