/*
 * Serializable wrapper for a promotion id whose toString returns the raw string.
 */
package com.jetbrains.toolbox.promotions

import kotlinx.serialization.Serializable

@Serializable
data class PromotionId(val value: String) {
    override fun toString(): String = value
}
