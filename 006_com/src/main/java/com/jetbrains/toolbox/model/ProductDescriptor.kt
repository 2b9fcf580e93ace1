/*
 * Serializable product record: title, url, token and an optional description.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

@Serializable
class ProductDescriptor(
    val title: String,
    val url: String,
    val token: String,
    val description: String? = null
)
