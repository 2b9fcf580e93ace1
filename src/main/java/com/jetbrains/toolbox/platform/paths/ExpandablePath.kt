package com.jetbrains.toolbox.platform.paths

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import okio.Path
import okio.Path.Companion.toPath

/**
 * A path that can expand certain environment variables (e.g. `%LOCALAPPDATA%\SomeApp`).
 *
 * The path is stored as a raw [value] string and the expansion is performed lazily in the [expanded]
 * property.
 */
@Serializable(with = ExpandablePath.Serializer::class)
class ExpandablePath(val value: String) {
  /**
   * The [value] with environment variables expanded and `~/` expanded to the home directory.
   */
  val expanded: Path get() {
    // Recomputed on every read. Variables expand before `~/`, so a variable whose value starts
    // with `~/` also gets the home directory.
    return value
      .withResolvedEnvironmentVariables()
      .withResolvedUnixHomePath()
      .toPath()
  }

  /**
   * Equality and hash use the raw text, so `%HOME%\a` and an already expanded path to the same
   * place are not equal.
   */
  override fun toString(): String = value

  override fun hashCode(): Int = value.hashCode()

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    return when (other) {
      !is ExpandablePath -> false
      else -> value == other.value
    }
  }

  internal object Serializer : KSerializer<ExpandablePath> {
    override val descriptor: SerialDescriptor =
      PrimitiveSerialDescriptor("ExpandablePath", PrimitiveKind.STRING)

    /**
     * Writes the unexpanded text, so variables resolve on whichever machine reads it.
     */
    override fun serialize(encoder: Encoder, value: ExpandablePath) {
      encoder.encodeString(value.value)
    }

    override fun deserialize(decoder: Decoder): ExpandablePath {
      return ExpandablePath(value = decoder.decodeString())
    }
  }
}
