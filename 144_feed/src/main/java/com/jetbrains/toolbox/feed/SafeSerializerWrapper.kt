/*
 * Wraps an item serializer so that a malformed item decodes to null and logs a warning, instead of
 * failing the enclosing decode. With a JSON decoder, it first reads the raw element and rejects
 * anything that is not an object. It then lets a subclass prefilter skip the object, and finally
 * decodes it with the inner serializer. Other decoders go straight to the inner serializer.
 * Serializing a null value throws.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

abstract class SafeSerializerWrapper<T : Any>(
    private val innerSerializer: KSerializer<T>
) : KSerializer<T?> {

    /**
     * Subclasses return false to drop an object before the full decode; the default keeps every
     * object.
     */
    protected open fun prefilter(obj: JsonObject): Boolean = true

    override fun deserialize(decoder: Decoder): T? {
        if (decoder is JsonDecoder) {
            // Reading a plain JsonElement first lets the raw object be inspected, and lets a bad
            // item be dropped before its fields are decoded.
            val obj = try {
                decoder.decodeJsonElement()
            } catch (ex: Exception) {
                logger.warn(
                    "Failed to parse feed item of type ${innerSerializer.descriptor.serialName}",
                    ex
                )
                return null
            }

            if (obj !is JsonObject) {
                logger.warn(
                    "Failed to parse feed item of type ${innerSerializer.descriptor.serialName}." +
                        " Expected object, got $obj instead"
                )
                return null
            }

            // A rejected item yields null just as a malformed one does, so callers cannot tell the
            // two apart.
            if (!prefilter(obj)) return null

            return try {
                json.decodeFromJsonElement(innerSerializer, obj)
            } catch (ex: Exception) {
                logger.warn(
                    "Failed to parse feed item of type ${innerSerializer.descriptor.serialName}",
                    ex
                )
                null
            }
        } else {
            return try {
                innerSerializer.deserialize(decoder)
            } catch (ex: Exception) {
                logger.warn(
                    "Failed to parse feed item of type ${innerSerializer.descriptor.serialName}",
                    ex
                )
                null
            }
        }
    }

    override val descriptor: SerialDescriptor
        get() = innerSerializer.descriptor

    override fun serialize(encoder: Encoder, value: T?) {
        if (value == null) {
            throw IllegalStateException("Can't serialize null values")
        }
        innerSerializer.serialize(encoder, value)
    }
}
