/*
 * Defines a kotlinx-serializable record describing one installable build: where to download it,
 * how big it is, how to verify and authenticate the download, how to lay out and launch it, and
 * optional release metadata. Okio paths and date-times go through dedicated serializers, and the
 * nested EmbeddedClient record reuses the path serializer for its own command.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.Authenticator
import com.jetbrains.toolbox.feed.FileAssociationsSupport
import com.jetbrains.toolbox.feed.IntelliJBuildProperties
import com.jetbrains.toolbox.feed.ReSharperData
import com.jetbrains.toolbox.feed.RemoteChecksum
import com.jetbrains.toolbox.feed.WhatsNew
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.serializers.LocalDateTimeIso8601Serializer
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Properties with default values may be left out when decoding; properties without defaults, even
 * nullable ones, must be present. The released and expires fields are read and written as ISO 8601
 * text.
 */
@Serializable
data class AvailableBuild(
    val id: BuildNumber,
    val whatsNew: WhatsNew?,
    val type: ApplicationPackageType,
    val stripDirectories: Int,
    @Serializable(with = OkioPathSerializer::class) val command: Path?,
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
    val released: @Serializable(with = LocalDateTimeIso8601Serializer::class) LocalDateTime? = null,
    val expires: @Serializable(with = LocalDateTimeIso8601Serializer::class) LocalDateTime? = null,
    val intelliJProperties: IntelliJBuildProperties? = null,
    val reSharperData: ReSharperData? = null
) {

    /**
     * @param command A path to the executable of the embedded client
     */
    @Serializable
    data class EmbeddedClient(@Serializable(with = OkioPathSerializer::class) val command: Path?)

    object Factory

    /**
     * The serialization plugin adds serializer() to this companion, and being declared lets
     * extensions target AvailableBuild.Companion.
     */
    companion object
}
