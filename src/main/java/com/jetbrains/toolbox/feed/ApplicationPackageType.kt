/*
 * Enumerates the package kinds of the feed and binds them to a serializer that writes each kind as
 * one fixed lowercase string and reads it back by looking that string up, so Kotlin entry names
 * never reach the wire and can change without changing the format.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * The kinds of package the feed serves; an unknown kind decodes as [Unknown].
 */
@Serializable(with = ApplicationPackageTypeSerializer::class)
enum class ApplicationPackageType {
  Dmg,
  Run,
  Copy,
  Zip,
  TarGz,
  Nsis,
  ToolboxWpf,
  ElectronBuilderNsis,
  AppImage,
  InnoSetup,
  Unknown,
}

/**
 * Reads and writes the feed's names of the package kinds; a name the app does not know reads as
 * [ApplicationPackageType.Unknown].
 */
internal object ApplicationPackageTypeSerializer : kotlinx.serialization.KSerializer<ApplicationPackageType> {
  /**
   * The when covers every entry with no else branch, so a new entry without a name fails to
   * compile instead of making getValue in serialize throw.
   */
  private val names: Map<ApplicationPackageType, String> = ApplicationPackageType.entries.associateWith { type ->
    when (type) {
      ApplicationPackageType.Dmg -> "dmg"
      ApplicationPackageType.Run -> "run"
      ApplicationPackageType.Copy -> "copy"
      ApplicationPackageType.Zip -> "zip"
      ApplicationPackageType.TarGz -> "tar.gz"
      ApplicationPackageType.Nsis -> "nsis"
      ApplicationPackageType.ToolboxWpf -> "toolbox_wpf"
      ApplicationPackageType.ElectronBuilderNsis -> "electron_builder_nsis"
      ApplicationPackageType.AppImage -> "app_image"
      ApplicationPackageType.InnoSetup -> "inno_setup"
      ApplicationPackageType.Unknown -> "unknown"
    }
  }

  override val descriptor = kotlinx.serialization.descriptors.PrimitiveSerialDescriptor(
    "com.jetbrains.toolbox.feed.ApplicationPackageType",
    kotlinx.serialization.descriptors.PrimitiveKind.STRING,
  )

  override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: ApplicationPackageType) {
    encoder.encodeString(names.getValue(value))
  }

  override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): ApplicationPackageType {
    val name = decoder.decodeString()
    // Each decode scans the map's values: "tar.gz" gives TarGz, while "unknown" and any name
    // matching no value, such as "deb", give Unknown.
    return names.entries.firstOrNull { it.value == name }?.key ?: ApplicationPackageType.Unknown
  }
}
