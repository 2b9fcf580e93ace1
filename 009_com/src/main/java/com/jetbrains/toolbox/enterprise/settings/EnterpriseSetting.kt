/*
 * Serializable setting value paired with a flag marking it as forced.
 */
package com.jetbrains.toolbox.enterprise.settings

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseSetting(val value: String, val forced: Boolean)
