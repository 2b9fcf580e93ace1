/*
 * Converts a sealed response to and from JSON by hand, using a "type" field to tell its variants
 * apart. Decoding reads the whole element as an object, picks a concrete serializer from the
 * "type" value, and decodes that same object with it. Encoding does the reverse: it turns the
 * concrete value into an object and then writes "type" into it. Only JSON decoders and encoders
 * are accepted. Unknown can be received but is refused on the way out.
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

@Serializable(with = ListInstalledBackendsResponse.Serializer::class)
@JsonClassDiscriminator("type")
public sealed interface ListInstalledBackendsResponse {

    @Serializable
    @SerialName("unknown_api_sealed_value")
    public object Unknown : ListInstalledBackendsResponse

    public object Serializer : KSerializer<ListInstalledBackendsResponse> {
        /**
         * The descriptor comes from a polymorphic serializer so that the type presents itself as
         * polymorphic, but the encoding itself is done by the methods below.
         */
        override val descriptor: SerialDescriptor = PolymorphicSerializer(ListInstalledBackendsResponse::class).descriptor

        override fun deserialize(decoder: Decoder): ListInstalledBackendsResponse {
            if (decoder !is JsonDecoder) {
                error("ListInstalledBackendsResponse.Serializer can be used only with JSON format")
            }
            // The whole element is read first because "type" must be known before a deserializer
            // can be chosen, and the full object is then decoded again.
            val jsonElement = decoder.decodeJsonElement()
            if (jsonElement !is JsonObject) {
                error("ListInstalledBackendsResponse can be deserialized only from a JSON object")
            }
            val deserializer = selectDeserializer(jsonElement)
            return decoder.json.decodeFromJsonElement(deserializer, jsonElement)
        }

        // Unrecognized or missing discriminators fall back to Unknown
        private fun selectDeserializer(jsonObject: JsonObject): KSerializer<out ListInstalledBackendsResponse> {
            // A missing key, a JSON null, or an array or object under "type" all come out as null
            // here and go to the else branch, e.g. {"type":"success"} gives the success serializer
            // while {"type":"pending"} gives Unknown.
            return when ((jsonObject["type"] as? JsonPrimitive)?.contentOrNull) {
                "success" -> ListInstalledBackendsSuccess.serializer()
                "error" -> ListInstalledBackendsError.serializer()
                else -> ListInstalledBackendsResponse.Unknown.serializer()
            }
        }

        override fun serialize(encoder: Encoder, value: ListInstalledBackendsResponse) {
            if (encoder !is JsonEncoder) {
                error("ListInstalledBackendsResponse.Serializer can be used only with JSON format")
            }
            when (value) {
                is ListInstalledBackendsSuccess -> doSerialize(value, ListInstalledBackendsSuccess.serializer(), "success", encoder)
                is ListInstalledBackendsError -> doSerialize(value, ListInstalledBackendsError.serializer(), "error", encoder)
                is ListInstalledBackendsResponse.Unknown -> throw IllegalArgumentException("${value::class} should not be sent over API")
            }
        }

        /**
         * The value must encode to a JSON object, since the discriminator is added as one more key
         * of that object.
         */
        private fun <T: Any> doSerialize(value: T, serializer: KSerializer<T>, discriminatorValue: String, jsonEncoder: JsonEncoder) {
            val element = jsonEncoder.json.encodeToJsonElement(serializer, value)
            if (element !is JsonObject) {
                error("${value::class} must be serialized to a JSON object")
            }
            val map = element.toMutableMap()
            // Sets "type" on a mutable copy, replacing any "type" key the value's own serializer
            // may have produced, and then writes the new object.
            map["type"] = JsonPrimitive(discriminatorValue)
            jsonEncoder.encodeJsonElement(JsonObject(map))
        }
    }
}
