package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

/**
 * A serializable item with two required properties; its serializer is generated.
 */
@Serializable
class ItemSerializer(
    val supported: Boolean,
    val path: String
)
