/*
 * Declares a serializable tree record: each node carries timestamps, size, flags and a path.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

/**
 * Children are nested ItemNode lists, so serializing one node walks its whole subtree.
 */
@Serializable
data class ItemNode(
    private val name: String,
    private val owner: ConfigValue,
    val createdAt: Long,
    val modifiedAt: Long,
    private val size: Long,
    val type: ProgressMode,
    private val enabled: Boolean,
    private val hidden: Boolean,
    private val path: String,
    private val children: List<ItemNode>
) : ApplicationStrings()
