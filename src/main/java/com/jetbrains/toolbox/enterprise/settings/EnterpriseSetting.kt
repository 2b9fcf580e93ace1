/*
 * A serializable setting value with a forced flag and optional description.
 */
package com.jetbrains.toolbox.enterprise.settings

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseSetting(
    val value: String,
    val forced: Boolean,
    val description: String?,
)
