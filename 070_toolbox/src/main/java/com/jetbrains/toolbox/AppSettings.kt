/*
 * Holds the application's settings as one serializable record. Each property defaults to a fresh
 * instance or a fixed value, so kotlinx.serialization fills any key missing from the input with
 * that default. SerialName maps three properties to snake_case keys. It extends ProtocolMessage,
 * and its equals and hashCode read all thirteen properties.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.*
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppSettings (
    var general: DownloadSettings = DownloadSettings(),
    var enabled: Boolean = true,
    var channel: String? = null,
    @SerialName("channel_rollback_max_history")
    var rollbackMaxHistory: Int = 2,
    var network: ProxyConfig = ProxyConfig(),
    @SerialName("shell_scripts")
    var shellScripts: UpdateSettings = UpdateSettings(),
    var telemetry: ToggleState = ToggleState(),
    var cache: DownloadConfig = DownloadConfig(),
    var notifications: Notification = Notification(),
    var logging: UpdateOptions = UpdateOptions(),
    var tools: UpdateConfig2 = UpdateConfig2(),
    @SerialName("jetbrains_account")
    var account: ItemGroup2 = ItemGroup2(),
    val advanced: ServerOptions = ServerOptions(),
) : ProtocolMessage() {
    /**
     * Folds each property in declaration order with multiplier 31 (0x1F); enabled adds 1 or 0, and
     * a null channel adds 0 through Kotlin's nullable hashCode. Most properties are var, so
     * changing one after storing the object in a hash set or map changes its hash.
     */
    override fun hashCode(): Int {
        var result = general.hashCode()
        result = 0x1F * result + (if (enabled) 1 else 0)
        result = 0x1F * result + channel.hashCode()
        result = 0x1F * result + rollbackMaxHistory.hashCode()
        result = 0x1F * result + network.hashCode()
        result = 0x1F * result + shellScripts.hashCode()
        result = 0x1F * result + telemetry.hashCode()
        result = 0x1F * result + cache.hashCode()
        result = 0x1F * result + notifications.hashCode()
        result = 0x1F * result + logging.hashCode()
        result = 0x1F * result + tools.hashCode()
        result = 0x1F * result + account.hashCode()
        result = 0x1F * result + advanced.hashCode()
        return result
    }

    /**
     * Compares exactly the properties hashCode reads, so equal settings always hash alike.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || other is AppSettings && this.general == other.general && this.enabled == other.enabled && this.channel == other.channel && this.rollbackMaxHistory == other.rollbackMaxHistory && this.network == other.network && this.shellScripts == other.shellScripts && this.telemetry == other.telemetry && this.cache == other.cache && this.notifications == other.notifications && this.logging == other.logging && this.tools == other.tools && this.account == other.account && this.advanced == other.advanced;
    }
}
