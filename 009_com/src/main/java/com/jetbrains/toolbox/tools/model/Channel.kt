package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import okio.Path

/**
 * Representation of a builds channel.
 *
 * @property customName Optional user-defined name of the channel.
 * @property updateFilter Filter used to check for updates.
 * @property installationDirectory Installation folder for the associated build.
 * @property autoUpdate true if auto-updates are enabled.
 * @property backupOptions Backup options for this channel.
 * @property extensions Extensions that are installed for this channel.
 * @property runAsAdministrator Whether the IDE should run as an elevated process.
 * @property qualityFilterDetected Whether a quality filter has been detected for this channel.
 * @property history Build history for this channel (installations, updates, etc).
 */
@Serializable
data class Channel(
    val customName: String? = null,
    val updateFilter: UpdateFilter,
    // Also accepts the former field name "installationFolder"
    @JsonNames("installationFolder")
    @Serializable(with = OkioPathSerializer::class)
    val installationDirectory: Path,
    val autoUpdate: Boolean = false,
    val backupOptions: ChannelBackupOptions = ChannelBackupOptions(),
    val runAsAdministrator: Boolean = false,
    val qualityFilterDetected: Boolean = false,
    val history: ChannelHistory = ChannelHistory(),
    val extensions: List<ChannelExtension> = emptyList(),
) {

    /**
     * Empty named object rather than a companion, so extension functions declared on
     * Channel.Factory are called as Channel.Factory.name(...), not Channel.name(...). It holds no
     * state and is not a constructor property, so it never appears in the serialized form.
     */
    object Factory
}
