/*
 * Converts DaemonToClientMessage values to and from a serialized form, keyed by a lowerCamel type
 * name for each concrete message subtype. serialize chooses the subtype serializer and name from
 * the value's runtime type and hands both to the shared serialize helper. deserialize passes
 * strategyFor to the shared deserialize helper, which resolves a serializer from the type name.
 * Unknown exists only as the decode fallback and cannot be encoded.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import com.jetbrains.app.daemon.endpoints.runtime.shared.deserialize
import com.jetbrains.app.daemon.endpoints.runtime.shared.serialize

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

public object DaemonToClientMessageSerializer : KSerializer<DaemonToClientMessage> {
  /**
   * The descriptor is borrowed from the Unknown subtype's serializer.
   */
  override val descriptor: SerialDescriptor = DaemonToClientMessage.Unknown.serializer().descriptor

  /**
   * Wire names do not always follow class names: StatusReport is written as "status". Each string
   * must match its key in strategyFor exactly, including case.
   */
  private fun DaemonToClientMessage.typeName() = when (this) {
    is DaemonToClientMessage.JoinLink -> "joinLink"
    is DaemonToClientMessage.StatusReport -> "status"
    is DaemonToClientMessage.AuthRequest -> "authRequest"
    is DaemonToClientMessage.Disconnect -> "disconnect"
    is DaemonToClientMessage.FocusRequest -> "focusRequest"
    is DaemonToClientMessage.BackendDeployStages -> "backendDeployStages"
    is DaemonToClientMessage.DeploymentInfo -> "deploymentInfo"
    is DaemonToClientMessage.HostEnvironmentInfo -> "hostEnvironmentInfo"
    is DaemonToClientMessage.Unknown -> error("Cannot serialize Unknown")
  }

  /**
   * For example, "status" resolves to StatusReport.serializer(), while "Status", null or an
   * unlisted name resolves to Unknown.
   */
  private fun strategyFor(typeName: String?): DeserializationStrategy<DaemonToClientMessage> = when (typeName) {
    "joinLink" -> DaemonToClientMessage.JoinLink.serializer()
    "status" -> DaemonToClientMessage.StatusReport.serializer()
    "authRequest" -> DaemonToClientMessage.AuthRequest.serializer()
    "disconnect" -> DaemonToClientMessage.Disconnect.serializer()
    "focusRequest" -> DaemonToClientMessage.FocusRequest.serializer()
    "backendDeployStages" -> DaemonToClientMessage.BackendDeployStages.serializer()
    "deploymentInfo" -> DaemonToClientMessage.DeploymentInfo.serializer()
    "hostEnvironmentInfo" -> DaemonToClientMessage.HostEnvironmentInfo.serializer()
    else -> DaemonToClientMessage.Unknown.serializer()
  }

  override fun deserialize(decoder: Decoder): DaemonToClientMessage = deserialize(decoder, ::strategyFor)

  override fun serialize(encoder: Encoder, value: DaemonToClientMessage) {
    // This is an unchecked cast from the subtype serializer to the base type. It holds because the
    // branch matches the runtime type of value. The Unknown branch throws IllegalStateException.
    @Suppress("UNCHECKED_CAST")
    val strategy = when (value) {
      is DaemonToClientMessage.JoinLink -> DaemonToClientMessage.JoinLink.serializer()
      is DaemonToClientMessage.StatusReport -> DaemonToClientMessage.StatusReport.serializer()
      is DaemonToClientMessage.AuthRequest -> DaemonToClientMessage.AuthRequest.serializer()
      is DaemonToClientMessage.Disconnect -> DaemonToClientMessage.Disconnect.serializer()
      is DaemonToClientMessage.FocusRequest -> DaemonToClientMessage.FocusRequest.serializer()
      is DaemonToClientMessage.BackendDeployStages -> DaemonToClientMessage.BackendDeployStages.serializer()
      is DaemonToClientMessage.DeploymentInfo -> DaemonToClientMessage.DeploymentInfo.serializer()
      is DaemonToClientMessage.HostEnvironmentInfo -> DaemonToClientMessage.HostEnvironmentInfo.serializer()
      is DaemonToClientMessage.Unknown -> error("Cannot serialize Unknown")
    } as SerializationStrategy<DaemonToClientMessage>
    // The serializer and the type name come from the same subtype, so the written name decodes
    // back through strategyFor to this same serializer.
    serialize(encoder, strategy, value, value.typeName())
  }
}
