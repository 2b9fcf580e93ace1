/*
 * Serializable pairing of a plugin descriptor with its channel, which defaults to stable.
 */
package com.jetbrains.toolbox.enterprise.plugins

import kotlinx.serialization.Serializable

@Serializable
data class EnterprisePluginSubscription(
  val descriptor: EnterprisePluginDescriptor,
  val channel: EnterprisePluginChannel = EnterprisePluginChannel.stable,
)
