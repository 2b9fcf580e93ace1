/*
 * Describes one downloadable build of a tool as a serializable record: its build number, package
 * type, download URL, size and checksums, launch command and arguments, and install and uninstall
 * actions. Types without built-in kotlinx.serialization support, such as BuildNumber, ToolId, okio
 * Path and LocalDateTime, are tagged with explicit serializers so the whole record can be encoded
 * and decoded. Properties with default values may be left out of encoded input and take those
 * defaults when decoded.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.Authenticator
import com.jetbrains.toolbox.feed.FileAssociationsSupport
import com.jetbrains.toolbox.feed.IntelliJBuildProperties
import com.jetbrains.toolbox.feed.ReSharperData
import com.jetbrains.toolbox.feed.RemoteChecksum
import com.jetbrains.toolbox.feed.RevisionInfo
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.Serializable
import okio.Path

/**
 * The three LocalDateTime fields use the ISO-8601 serializer, so they are encoded as text with no
 * time zone. postInstall and preUninstall default to a fresh AdditionalInstallAction rather than
 * null, so callers never need a null check on them.
 */
@Serializable
data class AvailableBuild(
    val id: @Serializable(BuildNumberSerializer::class) BuildNumber,
    val toolId: @Serializable(ToolIdSerializer::class) ToolId? = null,
    val versionId: String? = null,
    val revisionInfo: RevisionInfo? = null,
    val buildDateTime: @Serializable(LocalDateTimeIso8601Serializer::class) LocalDateTime? = null,
    val whatsNew: WhatsNew?,
    val type: ApplicationPackageType,
    val stripDirectories: Int,
    @Serializable(OkioPathSerializer::class) val command: Path?,
    val embeddedClient: EmbeddedClient? = null,
    val downloadUrl: String,
    val downloadSize: Long,
    val auth: Authenticator?,
    val checksums: List<RemoteChecksum>,
    val arguments: List<String>,
    val requirements: Map<String, Map<String, String>>,
    val dotDesktopExtraEntries: Map<String, String>,
    val supportsRemoteDevelopment: Boolean? = null,
    val fileAssociationsSupport: FileAssociationsSupport? = null,
    val startupWmClass: String? = null,
    val postInstall: AdditionalInstallAction = AdditionalInstallAction(),
    val preUninstall: AdditionalInstallAction = AdditionalInstallAction(),
    @Serializable(OkioPathSerializer::class) val iconPath: Path? = null,
    val released: @Serializable(LocalDateTimeIso8601Serializer::class) LocalDateTime? = null,
    val expires: @Serializable(LocalDateTimeIso8601Serializer::class) LocalDateTime? = null,
    val intelliJProperties: IntelliJBuildProperties? = null,
    val reSharperData: ReSharperData? = null
) {
    /**
     * Carries only an optional command path, encoded with the same okio path serializer as the
     * outer command.
     */
    @Serializable
    data class EmbeddedClient(@Serializable(OkioPathSerializer::class) val command: Path?)

    /**
     * Has no members of its own; as a nested object, it can serve as a receiver for extension
     * functions.
     */
    object Factory
}
