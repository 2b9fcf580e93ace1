/*
 * Immutable value tying a publication UUID to a ToolId, with a name, optional description and
 * integer order value.
 */
package com.jetbrains.toolbox.platform.tools.available

import com.jetbrains.toolbox.platform.tools.ToolId
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
data class AvailablePublication(
    val publicationId: Uuid,
    val toolId: ToolId,
    val name: String,
    val description: String?,
    val orderValue: Int
)
