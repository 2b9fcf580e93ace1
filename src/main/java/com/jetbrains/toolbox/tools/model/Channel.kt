/*
 * Serializable record of one installed channel, with its install location, update filtering,
 * launch settings, backups and history; defaulted fields may be absent from stored JSON.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import okio.Path

/**
 * Both paths go through OkioPathSerializer, and installationDirectory also accepts the JSON key
 * "installationFolder" when decoding.
 */
@Serializable
data class Channel(
    val customName: String? = null,
    val updateFilter: UpdateFilter,
    @Serializable(with = OkioPathSerializer::class) @JsonNames("installationFolder") val installationDirectory: Path,
    val autoUpdate: Boolean = false,
    val backupOptions: ChannelBackupOptions = ChannelBackupOptions(),
    val runAsAdministrator: Boolean = false,
    val launchArguments: List<String> = emptyList(),
    val qualityFilterDetected: Boolean = false,
    val history: ChannelHistory = ChannelHistory(),
    val extensions: List<ChannelExtension> = emptyList(),
    @Serializable(with = OkioPathSerializer::class) val launchCommandOverride: Path? = null,
    val supportsUpdateAndUninstall: Boolean = true
) {
    /**
     * Empty companion object, which lets extension members be declared on Channel.Companion.
     */
    companion object

    object Factory {

    }
}
