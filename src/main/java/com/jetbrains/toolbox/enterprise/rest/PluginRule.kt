/*
 * Models plugin rules as a kotlinx.serialization sealed hierarchy: a polymorphic decoder picks the
 * subclass from the type discriminator matching each SerialName, and each data class falls back to
 * an UNKNOWN action when the field is absent.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface PluginRule {
    @Serializable
    @SerialName("single-plugin")
    data class SinglePluginRule(
        val action: PluginRuleAction = PluginRuleAction.UNKNOWN,
        val singlePluginTypeRule: SinglePluginTypeRule
    ) : PluginRule

    @Serializable
    @SerialName("vendor-plugins")
    data class VendorPluginRule(
        val action: PluginRuleAction = PluginRuleAction.UNKNOWN,
        val vendor: Vendor
    ) : PluginRule

    @Serializable
    @SerialName("all-plugins")
    data class AllPluginsRule(
        val action: PluginRuleAction = PluginRuleAction.UNKNOWN,
    ) : PluginRule

    @Serializable
    @SerialName("internal-repo")
    data class InternalPluginsRule(
        val action: PluginRuleAction = PluginRuleAction.UNKNOWN,
    ) : PluginRule

    @Serializable
    @SerialName("unknown")
    data object UnknownPluginRule : PluginRule {
        /**
         * Private and fixed to UNKNOWN, so code matching on this case cannot read an action from
         * it.
         */
        private val action: PluginRuleAction = PluginRuleAction.UNKNOWN
    }
}
