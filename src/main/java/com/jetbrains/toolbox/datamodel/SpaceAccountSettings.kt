/*
 * Holds an account's OAuth URL, OAuth2 client id and id for kotlinx serialization.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Serialized keys are the property names exactly, snake_case included.
 */
@Serializable
data class SpaceAccountSettings(var oauth_url: String, var oauth2_client_id: String, var id: String)
