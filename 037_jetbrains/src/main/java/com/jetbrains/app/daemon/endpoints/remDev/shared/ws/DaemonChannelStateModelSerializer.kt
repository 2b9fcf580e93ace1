/*
 * Converts DaemonChannelStateModel values to and from a serialized form by pairing each concrete
 * subtype with a string type name and that subtype's own generated serializer. Encoding picks both
 * the serializer and the name from the value's runtime type and passes them to the shared
 * serialize helper. Decoding hands strategyFor to the shared deserialize helper, which resolves
 * the serializer from the type name. Unknown can only be decoded: any unrecognized name decodes to
 * it, and encoding it throws.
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

public object DaemonChannelStateModelSerializer : KSerializer<DaemonChannelStateModel> {
  /**
   * The descriptor is borrowed from the Unknown subtype's serializer rather than built for the
   * whole family.
   */
  override val descriptor: SerialDescriptor = DaemonChannelStateModel.Unknown.serializer().descriptor

  /**
   * Gives the wire name for each subtype. Every string here must equal the matching key in
   * strategyFor, or a value would be written under a name that decodes back as Unknown. Calling it
   * on Unknown throws IllegalStateException.
   */
  private fun DaemonChannelStateModel.typeName() = when (this) {
    is DaemonChannelStateModel.NoMessage -> "NoMessage"
    is DaemonChannelStateModel.Uploading -> "Uploading"
    is DaemonChannelStateModel.Downloading -> "Downloading"
    is DaemonChannelStateModel.Installing -> "Installing"
    is DaemonChannelStateModel.Restarting -> "Restarting"
    is DaemonChannelStateModel.Configuring -> "Configuring"
    is DaemonChannelStateModel.Verifying -> "Verifying"
    is DaemonChannelStateModel.ApplyingPatches -> "ApplyingPatches"
    is DaemonChannelStateModel.Uninstalling -> "Uninstalling"
    is DaemonChannelStateModel.Unpacking -> "Unpacking"
    is DaemonChannelStateModel.Cancelling -> "Cancelling"
    is DaemonChannelStateModel.UpdateBlocked -> "UpdateBlocked"
    is DaemonChannelStateModel.Unknown -> error("Cannot serialize Unknown")
  }

  /**
   * Maps a decoded type name back to a serializer, so "Uploading" selects Uploading.serializer().
   * A null, misspelled or unlisted name falls through to Unknown instead of failing.
   */
  private fun strategyFor(typeName: String?): DeserializationStrategy<DaemonChannelStateModel> = when (typeName) {
    "NoMessage" -> DaemonChannelStateModel.NoMessage.serializer()
    "Uploading" -> DaemonChannelStateModel.Uploading.serializer()
    "Downloading" -> DaemonChannelStateModel.Downloading.serializer()
    "Installing" -> DaemonChannelStateModel.Installing.serializer()
    "Restarting" -> DaemonChannelStateModel.Restarting.serializer()
    "Configuring" -> DaemonChannelStateModel.Configuring.serializer()
    "Verifying" -> DaemonChannelStateModel.Verifying.serializer()
    "ApplyingPatches" -> DaemonChannelStateModel.ApplyingPatches.serializer()
    "Uninstalling" -> DaemonChannelStateModel.Uninstalling.serializer()
    "Unpacking" -> DaemonChannelStateModel.Unpacking.serializer()
    "Cancelling" -> DaemonChannelStateModel.Cancelling.serializer()
    "UpdateBlocked" -> DaemonChannelStateModel.UpdateBlocked.serializer()
    else -> DaemonChannelStateModel.Unknown.serializer()
  }

  override fun deserialize(decoder: Decoder): DaemonChannelStateModel = deserialize(decoder, ::strategyFor)

  override fun serialize(encoder: Encoder, value: DaemonChannelStateModel) {
    // Each branch yields one subtype's serializer, cast to the base type. The cast holds because
    // the branch is chosen by the runtime type of value, which is the only object that serializer
    // receives.
    @Suppress("UNCHECKED_CAST")
    val strategy = when (value) {
      is DaemonChannelStateModel.NoMessage -> DaemonChannelStateModel.NoMessage.serializer()
      is DaemonChannelStateModel.Uploading -> DaemonChannelStateModel.Uploading.serializer()
      is DaemonChannelStateModel.Downloading -> DaemonChannelStateModel.Downloading.serializer()
      is DaemonChannelStateModel.Installing -> DaemonChannelStateModel.Installing.serializer()
      is DaemonChannelStateModel.Restarting -> DaemonChannelStateModel.Restarting.serializer()
      is DaemonChannelStateModel.Configuring -> DaemonChannelStateModel.Configuring.serializer()
      is DaemonChannelStateModel.Verifying -> DaemonChannelStateModel.Verifying.serializer()
      is DaemonChannelStateModel.ApplyingPatches -> DaemonChannelStateModel.ApplyingPatches.serializer()
      is DaemonChannelStateModel.Uninstalling -> DaemonChannelStateModel.Uninstalling.serializer()
      is DaemonChannelStateModel.Unpacking -> DaemonChannelStateModel.Unpacking.serializer()
      is DaemonChannelStateModel.Cancelling -> DaemonChannelStateModel.Cancelling.serializer()
      is DaemonChannelStateModel.UpdateBlocked -> DaemonChannelStateModel.UpdateBlocked.serializer()
      is DaemonChannelStateModel.Unknown -> error("Cannot serialize Unknown")
    } as SerializationStrategy<DaemonChannelStateModel>
    // Unknown never reaches this call, because the when above has already thrown for it. A round
    // trip depends on typeName and strategyFor agreeing.
    serialize(encoder, strategy, value, value.typeName())
  }
}
