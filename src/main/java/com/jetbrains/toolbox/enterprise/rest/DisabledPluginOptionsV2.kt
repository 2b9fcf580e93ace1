package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import kotlinx.serialization.Serializable

/**
 * Version 2 of the disabled plugin options data.
 *
 * @param disabled A list of disabled [EnterpriseSetting]s.
 * @param notDisabled A list of [EnterpriseSetting]s that are not disabled.
 */
@Serializable
class DisabledPluginOptionsV2(
    val disabled: List<EnterpriseSetting> = emptyList(),
    val notDisabled: List<EnterpriseSetting> = emptyList()
) {
    override fun toString(): String =
        "DisabledPluginOptionsV2(disabled=$disabled, notDisabled=$notDisabled)"

    override fun hashCode(): Int {
        var result = disabled.hashCode()
        // Multiplying by 31 before adding keeps the hash order-sensitive, so swapping the two
        // lists yields a different hash.
        result = result * 31 + notDisabled.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DisabledPluginOptionsV2) return false
        // List equality is element-wise and ordered, so identical settings in another order
        // compare unequal.
        if (disabled != other.disabled) return false
        if (notDisabled != other.notDisabled) return false
        return true
    }
}
