/*
 * Serializable record of remote settings; host, user and password may be null, and tags default to
 * an empty list.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

@Serializable
data class RemoteConfig (
    val enabled: Boolean,
    val visible: Boolean,
    val host: String?,
    val user: String?,
    val password: String?,
    val tags: List<String> = listOf()
)
