/*
 * Wraps a single ConnectionInfo for serialization; the field is private but is still encoded as a
 * constructor property.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
class ItemHolder(
    private val item: ConnectionInfo
)
