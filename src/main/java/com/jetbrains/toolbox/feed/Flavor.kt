package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * A flavor of an IntelliJ-based product (a variant of one product code), as product-info names it.
 */
@Serializable
data class Flavor(val id: FlavorId)

@Serializable
@JvmInline
value class FlavorId(val value: String)
