/*
 * Models one plugin rule as a sealed family; kotlinx.serialization chooses the subtype from its
 * SerialName: bundled, marketplace, internal repository or unknown.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface SinglePluginTypeRule {
    val pluginDefinition: PluginDefinition

    @Serializable
    @SerialName("bundled")
    data class BundledPluginTypeRule(
        override val pluginDefinition: PluginDefinition
    ) : SinglePluginTypeRule

    @Serializable
    @SerialName("marketplace")
    data class MarketplacePluginTypeRule(
        override val pluginDefinition: PluginDefinition,
        val version: MarketplaceVersion,
    ) : SinglePluginTypeRule

    @Serializable
    @SerialName("internal-repo")
    data class InternalRepositoryRule(
        override val pluginDefinition: PluginDefinition,
        val channel: Channel?,
        val version: InternalRepositoryVersion?,
    ) : SinglePluginTypeRule

    @Serializable
    @SerialName("unknown")
    data object UnknownPluginTypeRule : SinglePluginTypeRule {
        /**
         * The unknown rule has no definition, and reading it throws NotImplementedError, so check
         * the subtype before accessing pluginDefinition.
         */
        override val pluginDefinition: PluginDefinition
            get() = throw NotImplementedError("This property should not be accessed")
    }
}
