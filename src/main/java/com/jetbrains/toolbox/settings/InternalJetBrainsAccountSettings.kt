/*
 * Serializable account settings with three optional strings, base URL, config URL and OAuth2
 * client id, each null unless supplied.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

@Serializable
data class InternalJetBrainsAccountSettings(
    val base_url: String? = null,
    val config_url: String? = null,
    val oauth2_client_id: String? = null
)
