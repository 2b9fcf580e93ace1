/*
 * Serializable entry holding an enabled flag, an OrderEntry label and a nullable Field detail.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

@Serializable
data class SessionItem(
    val enabled: Boolean,
    val label: OrderEntry,
    val detail: Field?
)
