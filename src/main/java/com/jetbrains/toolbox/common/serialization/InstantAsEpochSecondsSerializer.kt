/*
 * Stores an Instant as a Long of epoch seconds and reads it back with no fraction of a second.
 */
package com.jetbrains.toolbox.common.serialization

import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Writes an [Instant] as whole seconds since the epoch (the fraction is dropped). */
object InstantAsEpochSecondsSerializer : KSerializer<Instant> {
  override val descriptor: SerialDescriptor =
    PrimitiveSerialDescriptor("com.jetbrains.toolbox.InstantAsEpochSeconds", PrimitiveKind.LONG)

  /**
   * epochSeconds rounds down, since the nanosecond part is never negative: 10.7 s after the epoch
   * is written as 10, and 0.5 s before it as -1.
   */
  override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeLong(value.epochSeconds)

  /**
   * The instant read back has zero nanoseconds.
   */
  override fun deserialize(decoder: Decoder): Instant = Instant.fromEpochSeconds(decoder.decodeLong())
}
