// Stand-in for the generated HTTP client's shared serializers: contextual serializers for the JVM
// types its models may hold (UUID, URI, URL, big numbers, dates and times), each written as a string.
package com.jetbrains.jcp.shared.serializers

import java.math.BigDecimal
import java.math.BigInteger
import java.net.URI
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.modules.SerializersModuleBuilder

private class StringFormSerializer<T : Any>(name: String, private val parse: (String) -> T) : KSerializer<T> {
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(name, PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: T) = encoder.encodeString(value.toString())
  override fun deserialize(decoder: Decoder): T = parse(decoder.decodeString())
}

fun SerializersModuleBuilder.registerJvmSerializers() {
  contextual(UUID::class, StringFormSerializer("java.util.UUID", UUID::fromString))
  contextual(URI::class, StringFormSerializer("java.net.URI", ::URI))
  contextual(URL::class, StringFormSerializer("java.net.URL") { URI(it).toURL() })
  contextual(BigDecimal::class, StringFormSerializer("java.math.BigDecimal", ::BigDecimal))
  contextual(BigInteger::class, StringFormSerializer("java.math.BigInteger", ::BigInteger))
  contextual(Instant::class, StringFormSerializer("java.time.Instant", Instant::parse))
  contextual(OffsetDateTime::class, StringFormSerializer("java.time.OffsetDateTime", OffsetDateTime::parse))
  contextual(LocalDate::class, StringFormSerializer("java.time.LocalDate", LocalDate::parse))
  contextual(LocalDateTime::class, StringFormSerializer("java.time.LocalDateTime", LocalDateTime::parse))
}
