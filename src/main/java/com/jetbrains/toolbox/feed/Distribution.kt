/*
 * Holds one downloadable package entry for a platform: its download location and size, launch
 * command and arguments, checksums, desktop integration settings and install and uninstall
 * actions.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * Constructor properties with defaults may be missing from the serialized input; platform,
 * archFilter, type, downloadUrl and downloadSize have no default, so decoding fails without them.
 */
@Serializable
data class Distribution(
  val platform: ToolPlatform,
  private val archFilter: ArchFilter,
  val type: ApplicationPackageType,
  val stripDirectories: Int = 0,
  val command: String? = null,
  val arguments: List<String> = emptyList(),
  val embeddedClient: EmbeddedClient? = null,

  val downloadUrl: String,
  val downloadSize: Long,

  val auth: Authenticator? = null,
  val checksums: List<RemoteChecksum> = emptyList(),
  val requirements: Map<String, Map<String, String>> = emptyMap(),

  val dotDesktopExtraEntries: Map<String, String> = emptyMap(),
  val fileAssociationsSupport: FileAssociationsSupport? = null,
  val startupWmClass: String? = null,

  val intelliJProperties: IntelliJBuildProperties? = null,
  val postInstall: AdditionalInstallAction = AdditionalInstallAction(),
  val preUninstall: AdditionalInstallAction = AdditionalInstallAction(),
  val iconPath: String? = null
)
