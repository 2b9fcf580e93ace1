/*
 * Describes one downloadable build as an immutable, serializable record. It holds the build
 * number, the package type, the download URL, size, checksums and optional authenticator, the
 * launch command and arguments, platform requirement maps, and the install and uninstall actions.
 * It also carries optional release and expiry times and product-specific data. Being a data class,
 * it gets structural equality and copy.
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
import kotlinx.serialization.Serializable
import okio.Path

/**
 * kotlinx.serialization generates the serializer for this class. The okio Path field is handled by
 * OkioPathSerializer. With default settings, only the properties that have defaults may be missing
 * from the input, and those take their default values; every other property must be present.
 */
@Serializable
data class AvailableBuild(
    val id: BuildNumber,

    val whatsNew: WhatsNew?,

    val type: ApplicationPackageType,

    val stripDirectories: Int,

    @Serializable(with = OkioPathSerializer::class)
    val command: Path?,

    val downloadUrl: String,

    val downloadSize: Long,

    val auth: Authenticator?,

    val checksums: List<RemoteChecksum>,

    val arguments: List<String>,

    val requirements: Map<String, Map<String, String>>,

    val dotAppIsSubdir: Boolean,

    val dotDesktopExtraEntries: Map<String, String>,

    val fileAssociationsSupport: FileAssociationsSupport? = null,

    val startupWmClass: String? = null,

    val postInstall: AdditionalInstallAction = AdditionalInstallAction(),

    val preUninstall: AdditionalInstallAction = AdditionalInstallAction(),

    val released: LocalDateTime? = null,

    val expires: LocalDateTime? = null,

    val intelliJProperties: IntelliJBuildProperties? = null,

    val reSharperData: ReSharperData? = null
) {

    object Factory {

    }
}
