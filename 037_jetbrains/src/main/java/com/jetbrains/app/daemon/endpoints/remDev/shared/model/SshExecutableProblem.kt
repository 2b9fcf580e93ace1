/*
 * Declares the sealed family of SSH executable problems and a custom serializer for it that works
 * only with JSON. Decoding reads the whole JSON object, picks a concrete serializer from its
 * "type" string and decodes the same object with that serializer. Encoding goes the other way: it
 * encodes the value with its own serializer, then writes the matching "type" tag into the
 * resulting object. Both directions fail with an error on formats other than JSON.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

@Serializable(with = SshExecutableProblem.Serializer::class)
@JsonClassDiscriminator("type")
sealed interface SshExecutableProblem {
  /**
   * Fallback produced when decoding meets an unrecognised type; serialize rejects it, so it can be
   * received but not sent.
   */
  @Serializable
  @SerialName("unknown_api_sealed_value")
  object Unknown: SshExecutableProblem

  object Serializer : KSerializer<SshExecutableProblem> {
    /**
     * Reuses the polymorphic descriptor of the interface rather than building one by hand.
     */
    override val descriptor: SerialDescriptor = PolymorphicSerializer(SshExecutableProblem::class).descriptor

    override fun deserialize(decoder: Decoder): SshExecutableProblem {
      val jsonDecoder = decoder as? JsonDecoder
                        ?: error("SshExecutableProblem.Serializer can be used only with JSON format")
      val jsonObject = jsonDecoder.decodeJsonElement() as? JsonObject
                       ?: error("SshExecutableProblem can be deserialized only from a JSON object")
      return jsonDecoder.json.decodeFromJsonElement(selectDeserializer(jsonObject) as KSerializer<SshExecutableProblem>,
                                                    jsonObject)
    }

    /**
     * A missing type, a type that is not a primitive, or a JSON null all yield null here and fall
     * to Unknown, as does any string not listed, such as "timeout".
     */
    private fun selectDeserializer(jsonObject: JsonObject): KSerializer<out SshExecutableProblem> =
      when ((jsonObject["type"] as? JsonPrimitive)?.contentOrNull) {
        "generic" -> SshExecutableGenericProblem.serializer()
        "unexpectedOutput" -> SshExecutableUnexpectedOutput.serializer()
        "failureExitCode" -> SshExecutableFailureExitCode.serializer()
        "fileNotFound" -> SshExecutableFileNotFound.serializer()
        else -> Unknown.serializer()
      }

    override fun serialize(encoder: Encoder, value: SshExecutableProblem) {
      val jsonEncoder = encoder as? JsonEncoder
                        ?: error("SshExecutableProblem.Serializer can be used only with JSON format")
      when (value) {
        is SshExecutableGenericProblem -> doSerialize(value, SshExecutableGenericProblem.serializer(), "generic", jsonEncoder)
        is SshExecutableUnexpectedOutput -> doSerialize(value, SshExecutableUnexpectedOutput.serializer(), "unexpectedOutput", jsonEncoder)
        is SshExecutableFailureExitCode -> doSerialize(value, SshExecutableFailureExitCode.serializer(), "failureExitCode", jsonEncoder)
        is SshExecutableFileNotFound -> doSerialize(value, SshExecutableFileNotFound.serializer(), "fileNotFound", jsonEncoder)
        is Unknown -> throw IllegalArgumentException("${value::class} should not be sent over API")
      }
    }

    private fun <T: Any> doSerialize(value: T, serializer: KSerializer<T>, discriminator: String, jsonEncoder: JsonEncoder) {
      // The variant must encode to an object so that a type key can be added beside its fields.
      val jsonElement = jsonEncoder.json.encodeToJsonElement(serializer, value) as? JsonObject
                        ?: error("${value::class} must be serialized to a JSON object")
      // The tag is written after encoding, so it overwrites any "type" key the variant's own
      // serializer produced.
      val updatedJsonElement = jsonElement.toMutableMap().apply { this["type"] = JsonPrimitive(discriminator) }
      jsonEncoder.encodeJsonElement(JsonObject(updatedJsonElement))
    }
  }
}
