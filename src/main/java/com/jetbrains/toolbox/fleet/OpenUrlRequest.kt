/*
 * Serializable request carrying a URL and a secret; both properties are private, so other code
 * cannot read them, though serialization still encodes them.
 */
package com.jetbrains.toolbox.fleet

import kotlinx.serialization.Serializable

@Serializable data class OpenUrlRequest(private val url: String, private val secret: String)
