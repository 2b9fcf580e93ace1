/*
 * Serializable hot pool settings: whether the pool is enabled and whether it hibernates instances.
 */
package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

@Serializable
data class HotPool(val enabled: Boolean, val hibernateInstances: Boolean)
