/*
 * Serializable config reply; disableBlockingAuthorization falls back to true when the field is
 * absent from input.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class UnauthorizedConfigResponse(val disableBlockingAuthorization: Boolean = true)
