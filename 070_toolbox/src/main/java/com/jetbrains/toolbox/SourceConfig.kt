/*
 * Pairs an AppSettings record with a name as a serializable ProtocolMessage that is equal only
 * when both parts match.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class SourceConfig(
    val config: AppSettings,
    val name: String
) : ProtocolMessage() {
    /**
     * Gives 31 * config.hashCode() + name.hashCode(), so the hash moves when the wrapped settings
     * change.
     */
    override fun hashCode(): Int {
        var result = config.hashCode()
        result = 0x1F * result + name.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        return this === other || other is SourceConfig && this.config == other.config && this.name == other.name;
    }
}
