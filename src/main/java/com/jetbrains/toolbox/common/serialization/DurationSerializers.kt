/*
 * Two serializers that store a Duration as one Long, in milliseconds or in seconds, dropping any
 * smaller part on write.
 */
package com.jetbrains.toolbox.common.serialization

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Writes a [Duration] as a whole number of milliseconds. */
object DurationAsWholeMillisecondsSerializer : KSerializer<Duration> {
  /**
   * Its LONG kind makes formats such as JSON write a plain number, not an object.
   */
  override val descriptor: SerialDescriptor =
    PrimitiveSerialDescriptor("com.jetbrains.toolbox.DurationAsWholeMilliseconds", PrimitiveKind.LONG)

  /**
   * inWholeMilliseconds drops the fraction, so 2.7 ms is written as 2 and read back as 2 ms.
   */
  override fun serialize(encoder: Encoder, value: Duration) = encoder.encodeLong(value.inWholeMilliseconds)

  override fun deserialize(decoder: Decoder): Duration = decoder.decodeLong().milliseconds
}

/** Writes a [Duration] as a whole number of seconds. */
object DurationAsWholeSecondsSerializer : KSerializer<Duration> {
  override val descriptor: SerialDescriptor =
    PrimitiveSerialDescriptor("com.jetbrains.toolbox.DurationAsWholeSeconds", PrimitiveKind.LONG)

  /**
   * Rounds toward zero: 90.9 s is written as 90, and -1.5 s as -1.
   */
  override fun serialize(encoder: Encoder, value: Duration) = encoder.encodeLong(value.inWholeSeconds)

  override fun deserialize(decoder: Decoder): Duration = decoder.decodeLong().seconds
}
