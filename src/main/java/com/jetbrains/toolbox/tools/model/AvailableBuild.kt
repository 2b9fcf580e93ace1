/*
 * Describes one downloadable build of an application as a kotlinx.serialization data class,
 * covering its build number, package type, download URL and size, checksums, authentication,
 * launch command and arguments, install and uninstall actions, and release metadata. Build numbers
 * and okio paths are handled by the custom serializers named on each property, and the nested
 * EmbeddedClient carries a second command path.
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
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Properties with a default value may be missing from serialized input and then take that default;
 * those without one, such as whatsNew and auth, must be present even though they accept null.
 */
@Serializable
data class AvailableBuild(
    @Serializable(BuildNumberSerializer::class)
    val id: BuildNumber,
    val revisionInfo: RevisionInfo? = null,
    val whatsNew: WhatsNew?,
    val type: ApplicationPackageType,
    val stripDirectories: Int,
    @Serializable(OkioPathSerializer::class)
    val command: Path?,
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
    @Serializable(OkioPathSerializer::class)
    val iconPath: Path? = null,
    val released: LocalDateTime? = null,
    val expires: LocalDateTime? = null,
    val intelliJProperties: IntelliJBuildProperties? = null,
    val reSharperData: ReSharperData? = null
) {

    /**
     * The nested client's command path uses the same okio path serializer as the outer command.
     */
    @Serializable
    data class EmbeddedClient(
        @Serializable(OkioPathSerializer::class)
        val command: Path?
    )

    object Factory

    companion object
}
