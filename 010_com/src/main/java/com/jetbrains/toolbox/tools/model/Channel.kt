/*
 * Holds one channel's settings as a serializable record: update filter, install directory, launch
 * and backup options, history and extensions, with every field except updateFilter and
 * installationDirectory defaulted so JSON lacking them still decodes.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import okio.Path

@Serializable
data class Channel(
    val customName: String? = null,
    val updateFilter: UpdateFilter,
    @JsonNames("installationFolder")
    @Serializable(with = OkioPathSerializer::class)
    val installationDirectory: Path,
    val autoUpdate: Boolean = false,
    val backupOptions: ChannelBackupOptions = ChannelBackupOptions(),
    val runAsAdministrator: Boolean = false,
    val launchArguments: List<String> = listOf(),
    val qualityFilterDetected: Boolean = false,
    val history: ChannelHistory = ChannelHistory(),
    val extensions: List<ChannelExtension> = emptyList(),
) {

    object Factory

}
