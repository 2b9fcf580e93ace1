/*
 * Converts LaunchErrorCause values to and from a serialized form keyed by a string discriminator,
 * one camelCase name per subtype. Decoding gives the shared decoder.deserialize helper a lambda
 * that picks the subtype serializer for the discriminator it finds. Encoding passes the matching
 * subtype serializer and name to the shared encoder.serialize helper. The two string tables must
 * stay in step: a name present only on the decode side reads values this code cannot write back,
 * and a name present only on the encode side comes back as Unknown.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.ws

import com.jetbrains.app.daemon.endpoints.runtime.shared.deserialize
import com.jetbrains.app.daemon.endpoints.runtime.shared.serialize

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@PublishedApi
internal object LaunchErrorCauseSerializer : KSerializer<LaunchErrorCause> {
  /**
   * The descriptor is taken from the Unknown subtype's serializer instead of being built here, so
   * code that inspects this serializer's descriptor sees Unknown's name and shape rather than a
   * description of each subtype.
   */
  override val descriptor: SerialDescriptor = LaunchErrorCause.Unknown.serializer().descriptor

  /**
   * The when maps every discriminator to some serializer: any string not listed falls to the else
   * branch and is decoded by Unknown's serializer instead of failing. For example "toolRunning"
   * selects ToolRunning.serializer(), while "toolStopped" selects Unknown's.
   */
  override fun deserialize(decoder: Decoder): LaunchErrorCause =
    decoder.deserialize { discriminator ->
      when (discriminator) {
        "buildNotFound" -> LaunchErrorCause.BuildNotFound.serializer()
        "toolNotFound" -> LaunchErrorCause.ToolNotFound.serializer()
        "toolRunning" -> LaunchErrorCause.ToolRunning.serializer()
        "channelBusy" -> LaunchErrorCause.ChannelBusy.serializer()
        "managedByHostProvisioning" -> LaunchErrorCause.ManagedByHostProvisioning.serializer()
        "cancelled" -> LaunchErrorCause.Cancelled.serializer()
        "verificationFailed" -> LaunchErrorCause.VerificationFailed.serializer()
        "readinessTimeout" -> LaunchErrorCause.ReadinessTimeout.serializer()
        "statusStreamClosed" -> LaunchErrorCause.StatusStreamClosed.serializer()
        "noInstallationDirectory" -> LaunchErrorCause.NoInstallationDirectory.serializer()
        "cannotWriteFiles" -> LaunchErrorCause.CannotWriteFiles.serializer()
        "cannotRemoveFiles" -> LaunchErrorCause.CannotRemoveFiles.serializer()
        "extractionFailed" -> LaunchErrorCause.ExtractionFailed.serializer()
        "notEnoughDiskSpace" -> LaunchErrorCause.NotEnoughDiskSpace.serializer()
        "downloadFailed" -> LaunchErrorCause.DownloadFailed.serializer()
        "temporaryDirectoryFailed" -> LaunchErrorCause.TemporaryDirectoryFailed.serializer()

        "installationNotFound" -> LaunchErrorCause.InstallationNotFound.serializer()
        "installationBlocked" -> LaunchErrorCause.InstallationBlocked.serializer()
        "launchTimeout" -> LaunchErrorCause.LaunchTimeout.serializer()
        "processExited" -> LaunchErrorCause.ProcessExited.serializer()
        "processFailed" -> LaunchErrorCause.ProcessFailed.serializer()
        "stopTimeout" -> LaunchErrorCause.StopTimeout.serializer()
        "unclassified" -> LaunchErrorCause.Unclassified.serializer()
        else -> LaunchErrorCause.Unknown.serializer()
      }
    }

  /**
   * Each subtype is written with its own serializer and the same discriminator string the decode
   * table maps back to it, so a BuildNotFound written here reads back as BuildNotFound. Unknown
   * has no name here; its branch throws IllegalStateException via error(), so a value decoded as
   * Unknown cannot be sent on through this serializer.
   */
  override fun serialize(encoder: Encoder, value: LaunchErrorCause) {
    when (value) {
      is LaunchErrorCause.BuildNotFound -> encoder.serialize(LaunchErrorCause.BuildNotFound.serializer(), value, "buildNotFound")
      is LaunchErrorCause.ToolNotFound -> encoder.serialize(LaunchErrorCause.ToolNotFound.serializer(), value, "toolNotFound")
      is LaunchErrorCause.ToolRunning -> encoder.serialize(LaunchErrorCause.ToolRunning.serializer(), value, "toolRunning")
      is LaunchErrorCause.ChannelBusy -> encoder.serialize(LaunchErrorCause.ChannelBusy.serializer(), value, "channelBusy")
      is LaunchErrorCause.ManagedByHostProvisioning -> encoder.serialize(LaunchErrorCause.ManagedByHostProvisioning.serializer(), value, "managedByHostProvisioning")
      is LaunchErrorCause.Cancelled -> encoder.serialize(LaunchErrorCause.Cancelled.serializer(), value, "cancelled")
      is LaunchErrorCause.VerificationFailed -> encoder.serialize(LaunchErrorCause.VerificationFailed.serializer(), value, "verificationFailed")
      is LaunchErrorCause.ReadinessTimeout -> encoder.serialize(LaunchErrorCause.ReadinessTimeout.serializer(), value, "readinessTimeout")
      is LaunchErrorCause.StatusStreamClosed -> encoder.serialize(LaunchErrorCause.StatusStreamClosed.serializer(), value, "statusStreamClosed")
      is LaunchErrorCause.NoInstallationDirectory -> encoder.serialize(LaunchErrorCause.NoInstallationDirectory.serializer(), value, "noInstallationDirectory")
      is LaunchErrorCause.CannotWriteFiles -> encoder.serialize(LaunchErrorCause.CannotWriteFiles.serializer(), value, "cannotWriteFiles")
      is LaunchErrorCause.CannotRemoveFiles -> encoder.serialize(LaunchErrorCause.CannotRemoveFiles.serializer(), value, "cannotRemoveFiles")
      is LaunchErrorCause.ExtractionFailed -> encoder.serialize(LaunchErrorCause.ExtractionFailed.serializer(), value, "extractionFailed")
      is LaunchErrorCause.NotEnoughDiskSpace -> encoder.serialize(LaunchErrorCause.NotEnoughDiskSpace.serializer(), value, "notEnoughDiskSpace")
      is LaunchErrorCause.DownloadFailed -> encoder.serialize(LaunchErrorCause.DownloadFailed.serializer(), value, "downloadFailed")
      is LaunchErrorCause.TemporaryDirectoryFailed -> encoder.serialize(LaunchErrorCause.TemporaryDirectoryFailed.serializer(), value, "temporaryDirectoryFailed")
      is LaunchErrorCause.Unknown -> error("Cannot serialize Unknown")

      is LaunchErrorCause.InstallationNotFound -> {
        encoder.serialize(LaunchErrorCause.InstallationNotFound.serializer(), value, "installationNotFound")
      }
      is LaunchErrorCause.InstallationBlocked -> {
        encoder.serialize(LaunchErrorCause.InstallationBlocked.serializer(), value, "installationBlocked")
      }
      is LaunchErrorCause.LaunchTimeout -> {
        encoder.serialize(LaunchErrorCause.LaunchTimeout.serializer(), value, "launchTimeout")
      }
      is LaunchErrorCause.ProcessExited -> {
        encoder.serialize(LaunchErrorCause.ProcessExited.serializer(), value, "processExited")
      }
      is LaunchErrorCause.ProcessFailed -> {
        encoder.serialize(LaunchErrorCause.ProcessFailed.serializer(), value, "processFailed")
      }
      is LaunchErrorCause.StopTimeout -> {
        encoder.serialize(LaunchErrorCause.StopTimeout.serializer(), value, "stopTimeout")
      }
      is LaunchErrorCause.Unclassified -> {
        // "unclassified" is an ordinary named subtype that round-trips, unlike Unknown, which only
        // comes from decoding an unrecognised discriminator.
        encoder.serialize(LaunchErrorCause.Unclassified.serializer(), value, "unclassified")
      }
    }
  }
}
