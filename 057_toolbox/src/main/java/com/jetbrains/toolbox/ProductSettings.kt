package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.HandlerContext
import com.jetbrains.toolbox.model.ToolboxItem
import kotlinx.serialization.Serializable

/**
 * Message with the settings and options of a product.
 */
@Serializable
data class ProductSettings(
    /**
     * The info for the product.
     */
    val settings: ToolboxItem,
    /**
     * Options for the given product.
     */
    val options: HandlerContext
) : Message()
