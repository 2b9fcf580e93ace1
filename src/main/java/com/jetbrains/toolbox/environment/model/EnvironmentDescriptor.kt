package com.jetbrains.toolbox.environment.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable
import okio.Path

/**
 * Environment customization settings.
 *
 * @property tools The settings relative to tools installations in this environment.
 * @property allowPortForwarding Indicates whether port forwarding is allowed in this environment.
 */
@Serializable
data class EnvironmentDescriptor(
    val tools: Tools = Tools(),
    val allowPortForwarding: Boolean = true,
) {

    /**
     * Remote tools settings (installation, uninstallation, update, and installed tools visibility).
     *
     * By default, all actions are allowed and all tools are available.
     *
     * @property allowInstallation Indicates whether tool installation is allowed. Default is true.
     * @property allowUpdate Indicates whether tool update is allowed. Default is true.
     * @property allowUninstallation Indicates whether tool uninstallation is allowed. Default is true.
     * @property location The settings relative to tools paths used from Remote Dev.
     * @property allowed Filters to allow specific tools to be listed in Remote Dev. By default, all tools are allowed.
     * @property disallowed Filters to disallow specific tools to be listed in Remote Dev. By default, no tools are disallowed.
     * @property allowLogCollection Indicates whether a tool's log files may be shown. Default is true.
     */
    @Serializable
    data class Tools(
        val allowInstallation: Boolean = true,
        val allowUpdate: Boolean = true,
        val allowUninstallation: Boolean = true,
        val location: Collection<ToolLocation> = emptyList(),
        val allowed: Collection<ToolFilter>? = null,
        val disallowed: Collection<ToolFilter> = emptyList(),
        val allowLogCollection: Boolean = true,
    )

    /**
     * Describes local locations relative to the viewer installation.
     *
     * @property path The path that will be mapped by default as to local viewer.
     * @property levels The descending levels that will also be mapped. Defaults to 0 (no levels).
     */
    @Serializable
    data class ToolLocation(
        @Serializable(with = OkioPathSerializer::class)
        val path: Path,
        val levels: Int = 0,
    )

    /**
     * A filter to allow or disallow specific tools in the environment.
     *
     * @property type IDE identifier.
     * @property builds Build numbers to match. Default is null (any build).
     */
    @Serializable
    data class ToolFilter(val type: ApplicationType, val builds: Collection<BuildNumber>? = null)
}
