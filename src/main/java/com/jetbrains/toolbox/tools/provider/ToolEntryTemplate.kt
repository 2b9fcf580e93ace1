package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.platform.tools.ToolId

/**
 * The overviewAccess default is computed from toolId at construction; copy() with a new toolId
 * keeps the old one.
 */
internal data class ToolEntryTemplate(
  val toolId: ToolId,
  /**
   * Name of the tool.
   */
  val name: String? = null,
  /**
   * Icon of the tool.
   */
  val icon: ImageResource? = null,
  val platform: Os? = null,
  /**
   * Define where to open the tool overview.
   */
  val overviewAccess: OverviewAccessTemplate = OverviewAccessTemplate.InApp(toolId),
)
