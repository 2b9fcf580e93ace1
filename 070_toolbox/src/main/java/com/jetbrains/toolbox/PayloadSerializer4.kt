/*
 * Encodes and decodes SourceConfig as a structure of two required elements: element 0 is handled
 * by RecordSerializer2 and element 1 is a plain string. serialize hands the writing of fields to
 * SourceConfig.write between beginStructure and endStructure. deserialize reads the elements
 * itself and passes a presence bit mask to the SourceConfig constructor. The descriptor, the
 * element order and childSerializers must stay in step, because indices 0 and 1 mean the same
 * fields in all three.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.b.SerialDescriptor
import c.b.c.CompositeDecoder
import c.b.c.CompositeEncoder
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.d.GeneratedSerializer
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.StringSerializer

object PayloadSerializer4 : GeneratedSerializer<SourceConfig> {
  private val strings = arrayOf("oB_twtHjhMr9yo0s", "Ud/gQ4zPi/MAyhSnSeuHwV", "", "", "G6WxBro", ")sUzyKjQ62zjN3.n")
  private fun getStrings() = strings

  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(getStrings()[1], PayloadSerializer4, 2).apply {
    addElement(getStrings()[0], false)
    addElement(getStrings()[5], false)
  }

  override fun serialize(encoder: Encoder, value: SourceConfig) {
    val compositeEncoder: CompositeEncoder = encoder.beginStructure(descriptor)
    SourceConfig.write(value, compositeEncoder, descriptor)
    compositeEncoder.endStructure(descriptor)
  }

  override fun deserialize(decoder: Decoder): SourceConfig {
    var bitMask = 0
    var local0: AppSettings? = null
    var local1: String? = null
    val compositeDecoder: CompositeDecoder = decoder.beginStructure(descriptor)

    if (compositeDecoder.decodeSequentially()) {
      local0 = compositeDecoder.decodeSerializableElement(descriptor, 0, RecordSerializer2)
      // Sequential mode reads both elements in order. Int.MAX_VALUE sets every low bit, so both
      // presence bits 1 and 2 read as set.
      bitMask = Int.MAX_VALUE
      local1 = compositeDecoder.decodeStringElement(descriptor, 1)
    } else {
      var end_of_loop = false
      while (!end_of_loop) {
        val index0 = compositeDecoder.decodeElementIndex(descriptor)
        when (index0) {
          -1 -> end_of_loop = true
          0 -> {
            local0 = compositeDecoder.decodeSerializableElement(descriptor, 0, RecordSerializer2, local0)
            bitMask = bitMask or 1
          }

          1 -> {
            local1 = compositeDecoder.decodeStringElement(descriptor, 1)
            bitMask = bitMask or 2
          }

          else -> throw UnknownFieldException(index0)
        }
      }
    }
    compositeDecoder.endStructure(descriptor)

    // Bit 1 marks element 0 as read and bit 2 marks element 1. For example, input holding only
    // element 1 leaves bitMask at 2 and local0 null.
    return SourceConfig(bitMask, local0, local1, null)
  }

  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(RecordSerializer2, StringSerializer)

}
