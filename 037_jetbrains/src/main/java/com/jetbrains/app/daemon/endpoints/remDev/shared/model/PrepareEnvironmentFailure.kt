/*
 * Reads and writes PrepareEnvironmentFailure values as JSON objects tagged with a "code" string,
 * picking the concrete subtype serializer by hand rather than through library polymorphism. On
 * writing, serialize maps each subtype to its code, and doSerialize encodes the value with that
 * subtype's serializer and then adds the code. On reading, deserialize takes the whole JSON
 * object, selectDeserializer chooses a serializer from its "code" value, and the same object is
 * decoded again with that serializer. Codes missing from the table fall back to Unknown, which
 * serialize then refuses to write. Both directions fail with any non-JSON format.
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

@Serializable(PrepareEnvironmentFailure.Serializer::class)
@JsonClassDiscriminator("code")
sealed interface PrepareEnvironmentFailure {

  companion object {
    fun serializer(): KSerializer<PrepareEnvironmentFailure> {
      return Serializer
    }
  }

  /**
   * Fallback target for any unrecognised or missing "code" on input, so that newer codes from the
   * other side do not break decoding.
   */
  @Serializable
  @SerialName("unknown_api_sealed_value")
  object Unknown : PrepareEnvironmentFailure

  object Serializer : KSerializer<PrepareEnvironmentFailure> {

    /**
     * The descriptor is borrowed from PolymorphicSerializer for callers that inspect it; the
     * actual encoding and decoding below do not use it.
     */
    @Suppress("JsonStandardSerializerObject")
    override val descriptor: SerialDescriptor = PolymorphicSerializer(PrepareEnvironmentFailure::class).descriptor

    // Encodes the value as a JSON object and adds the "code" discriminator to it
    private fun <T : Any> doSerialize(
      value: T,
      serializer: KSerializer<T>,
      discriminator: String,
      jsonEncoder: JsonEncoder,
    ) {
      // Encoding with the concrete subtype serializer yields only the subtype's own fields, with
      // no discriminator, which is why the code is added by hand below.
      val element = jsonEncoder.json.encodeToJsonElement(serializer, value)
      // A subtype whose serializer produces a primitive or an array cannot carry the "code" key,
      // so it is rejected.
      if (element !is JsonObject) {
        error("${value::class} must be serialized to a JSON object")
      }
      val map = element.toMutableMap()
      // This overwrites any "code" field the subtype itself produced. For example, an object
      // encoded as {"a":1} goes out as {"a":1,"code":"connection_timeout"}.
      map["code"] = JsonPrimitive(discriminator)
      jsonEncoder.encodeJsonElement(JsonObject(map))
    }

    override fun serialize(encoder: Encoder, value: PrepareEnvironmentFailure) {
      val jsonEncoder = encoder as? JsonEncoder ?: error(
        "PrepareEnvironmentFailure.Serializer can be used only with JSON format"
      )

      // Each branch must use the same string as the matching entry in selectDeserializer. Adding a
      // subtype needs a new entry in both tables, or its values come back as Unknown.
      when (value) {
        is PrepareEnvironmentSshExecutableError -> doSerialize(value, PrepareEnvironmentSshExecutableError.serializer(), "ssh_executable_error", jsonEncoder)
        is PrepareEnvironmentHostUnreachable -> doSerialize(value, PrepareEnvironmentHostUnreachable.serializer(), "host_unreachable", jsonEncoder)
        is PrepareEnvironmentNoRouteToHost -> doSerialize(value, PrepareEnvironmentNoRouteToHost.serializer(), "no_route_to_host", jsonEncoder)
        is PrepareEnvironmentUnresolvedHostname -> doSerialize(value, PrepareEnvironmentUnresolvedHostname.serializer(), "unresolved_hostname", jsonEncoder)
        is PrepareEnvironmentConnectionTimeout -> doSerialize(value, PrepareEnvironmentConnectionTimeout.serializer(), "connection_timeout", jsonEncoder)
        is PrepareEnvironmentConnectionRefused -> doSerialize(value, PrepareEnvironmentConnectionRefused.serializer(), "connection_refused", jsonEncoder)
        is PrepareEnvironmentAuthenticationError -> doSerialize(value, PrepareEnvironmentAuthenticationError.serializer(), "authentication_error", jsonEncoder)
        is PrepareEnvironmentBadCredentials -> doSerialize(value, PrepareEnvironmentBadCredentials.serializer(), "bad_credentials", jsonEncoder)
        is PrepareEnvironmentTooWidePermissions -> doSerialize(value, PrepareEnvironmentTooWidePermissions.serializer(), "too_wide_permissions", jsonEncoder)
        is PrepareEnvironmentKeyPermissionDenied -> doSerialize(value, PrepareEnvironmentKeyPermissionDenied.serializer(), "key_permission_denied", jsonEncoder)
        is PrepareEnvironmentInaccessibleFile -> doSerialize(value, PrepareEnvironmentInaccessibleFile.serializer(), "inaccessible_file", jsonEncoder)
        is PrepareEnvironmentHostKeyVerificationFailed -> doSerialize(value, PrepareEnvironmentHostKeyVerificationFailed.serializer(), "host_key_verification_failed", jsonEncoder)
        is PrepareEnvironmentSshAgentConflict -> doSerialize(value, PrepareEnvironmentSshAgentConflict.serializer(), "ssh_agent_conflict", jsonEncoder)
        is PrepareEnvironmentForwardingProhibited -> doSerialize(value, PrepareEnvironmentForwardingProhibited.serializer(), "forwarding_prohibited", jsonEncoder)
        is PrepareEnvironmentNonZeroExitCode -> doSerialize(value, PrepareEnvironmentNonZeroExitCode.serializer(), "non_zero_exit_code", jsonEncoder)
        is PrepareEnvironmentInsufficientDiskSpace -> doSerialize(value, PrepareEnvironmentInsufficientDiskSpace.serializer(), "insufficient_disk_space", jsonEncoder)
        is PrepareEnvironmentProxyCommandFailed -> doSerialize(value, PrepareEnvironmentProxyCommandFailed.serializer(), "proxy_command_failed", jsonEncoder)
        is PrepareEnvironmentUnclassified -> doSerialize(value, PrepareEnvironmentUnclassified.serializer(), "unclassified", jsonEncoder)
        is Unknown -> throw IllegalArgumentException("${value::class} should not be sent over API")
      }
    }

    /**
     * Decoding takes two passes. The first reads the raw element to inspect "code", and the second
     * decodes that same element with the chosen serializer.
     */
    override fun deserialize(decoder: Decoder): PrepareEnvironmentFailure {
      val jsonDecoder = decoder as? JsonDecoder ?: error(
        "PrepareEnvironmentFailure.Serializer can be used only with JSON format"
      )
      val jsonObject = jsonDecoder.decodeJsonElement() as? JsonObject ?: error(
        "PrepareEnvironmentFailure can be deserialized only from a JSON object"
      )
      val actualSerializer = selectDeserializer(jsonObject)
      // The object passed on still contains the "code" key alongside the subtype's fields.
      return jsonDecoder.json.decodeFromJsonElement(actualSerializer, jsonObject)
    }

    private fun selectDeserializer(element: JsonObject): KSerializer<out PrepareEnvironmentFailure> {
      // The result is null when "code" is absent, is an object or array, or is JSON null. Each of
      // these cases reaches the else branch.
      val discriminatorValue = (element["code"] as? JsonPrimitive)?.contentOrNull
      return when (discriminatorValue) {
        "ssh_executable_error" -> PrepareEnvironmentSshExecutableError.serializer()
        "host_unreachable" -> PrepareEnvironmentHostUnreachable.serializer()
        "no_route_to_host" -> PrepareEnvironmentNoRouteToHost.serializer()
        "unresolved_hostname" -> PrepareEnvironmentUnresolvedHostname.serializer()
        "connection_timeout" -> PrepareEnvironmentConnectionTimeout.serializer()
        "connection_refused" -> PrepareEnvironmentConnectionRefused.serializer()
        "authentication_error" -> PrepareEnvironmentAuthenticationError.serializer()
        "bad_credentials" -> PrepareEnvironmentBadCredentials.serializer()
        "too_wide_permissions" -> PrepareEnvironmentTooWidePermissions.serializer()
        "key_permission_denied" -> PrepareEnvironmentKeyPermissionDenied.serializer()
        "inaccessible_file" -> PrepareEnvironmentInaccessibleFile.serializer()
        "host_key_verification_failed" -> PrepareEnvironmentHostKeyVerificationFailed.serializer()
        "ssh_agent_conflict" -> PrepareEnvironmentSshAgentConflict.serializer()
        "forwarding_prohibited" -> PrepareEnvironmentForwardingProhibited.serializer()
        "non_zero_exit_code" -> PrepareEnvironmentNonZeroExitCode.serializer()
        "insufficient_disk_space" -> PrepareEnvironmentInsufficientDiskSpace.serializer()
        "proxy_command_failed" -> PrepareEnvironmentProxyCommandFailed.serializer()
        "unclassified" -> PrepareEnvironmentUnclassified.serializer()
        else -> Unknown.serializer()
      }
    }
  }
}
