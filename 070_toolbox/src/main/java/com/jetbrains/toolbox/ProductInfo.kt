package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

/**
 * Serializable data class for the Product info message
 */
@Serializable
data class ProductInfo(
    val name: String,
    val version: String,
    val vendor: String,
    val platform: String,
    val architecture: String,
    val checksum: String
) : ProtocolMessage()
