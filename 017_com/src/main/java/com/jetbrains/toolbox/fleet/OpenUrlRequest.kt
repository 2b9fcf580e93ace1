/*
 * Serializable data class holding a URL and a secret string, with no logic.
 */
package com.jetbrains.toolbox.fleet

import kotlinx.serialization.Serializable

/**
 * Generates a kotlinx.serialization serializer; both fields are required, non-null strings.
 */
@Serializable
data class OpenUrlRequest(val url: String, val secret: String)
