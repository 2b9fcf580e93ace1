package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.serialization.Serializable

/**
 * Identifies a product by its [ToolId].
 */
@JvmInline
@Serializable
value class ProductIdByTool(val value: @Serializable(ToolIdSerializer::class) ToolId) : ProductId
