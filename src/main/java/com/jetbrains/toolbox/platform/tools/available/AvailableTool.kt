package com.jetbrains.toolbox.platform.tools.available

import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.tools.ToolId

/**
 * A tool from [AvailableToolsProvider.tools]
 *
 * @property toolId Unique identifier for the tool
 * @property productCode Unique identifier of the product in the external system
 * @property name Full descriptive name of the tool, suitable for display to users in expanded or search contexts
 * @property nameShort Short name of the tool, may contain a prefix identifying the publisher or manufacturer
 * @property publisherName Name of the publisher or manufacturer of the tool
 * @property description Short description of the tool, may be used in the tools feed
 * @property icon Icon of the tool
 * @property categoryName Name of tool category where the tool should be displayed in the feed
 * @property tags Additional tags used for filtering or search
 */
public data class AvailableTool(
    val toolId: ToolId,
    private val productCode: String?,
    val name: String,
    private val nameShort: String?,
    val publisherName: String?,
    val description: String?,
    val icon: Image.IdImage?,
    val categoryName: String?,
    val tags: List<String>,
)
