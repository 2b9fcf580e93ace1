/*
 * Writes a Pid as a plain long and reads a long back into a Pid, so formats such as JSON see a
 * bare number: Pid(42) becomes 42.
 */
package com.jetbrains.toolbox.platform.os.process.serialization

import com.jetbrains.toolbox.platform.os.process.model.Pid
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes a [Pid] as its bare number.
 */
object PidSerializer : KSerializer<Pid> {
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Pid", PrimitiveKind.LONG)

  override fun serialize(encoder: Encoder, value: Pid) = encoder.encodeLong(value.value)

  /**
   * Any long decodes, including zero or negative values.
   */
  override fun deserialize(decoder: Decoder): Pid = Pid(decoder.decodeLong())
}
