package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.ProductIdBySalesCode
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.datetime.Instant

/**
 * The licenses known at one time, and the ones among them that fit a tool.
 */
interface LicenseCollection<T : LicenseInfo> {
  val licenses: List<T>

  fun filter(predicate: (T) -> Boolean): LicenseCollection<T>

  fun <S : LicenseInfo> filterIsInstance(clazz: Class<S>): LicenseCollection<S>

  /**
   * The licenses valid for the tool [toolId] or for the product [salesCode].
   */
  fun filter(toolId: ToolId?, salesCode: ProductIdBySalesCode?): LicenseCollection<T>

  fun filter(tool: InstalledTool): LicenseCollection<T>

  fun filter(tool: ToolWithVersions): LicenseCollection<T>

  /**
   * The license that counts at [at]: active before inactive, unexpired before expired, the highest
   * level, then the one valid the longest; null when there are none.
   */
  fun best(at: Instant): T?
}
