/*
 * Holds an immutable list of licenses with the time it was updated. Each filter returns a new
 * collection and carries over `updatedAt`. `best` narrows the list step by step to choose one
 * license.
 */
package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.ProductIdBySalesCode
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.licensing.validFor
import com.jetbrains.toolbox.tools.model.licensing.validForApplicationType
import com.jetbrains.toolbox.tools.model.licensing.validForSalesCode
import kotlinx.datetime.Instant

data class LicenseCollectionImpl<T : LicenseInfo>(override val licenses: List<T> = emptyList(), val updatedAt: Instant = Instant.DISTANT_PAST) :
  LicenseCollection<T> {

  override fun filter(predicate: (T) -> Boolean): LicenseCollection<T> {
    return copy(licenses = licenses.filter(predicate))
  }

  override fun <S : LicenseInfo> filterIsInstance(clazz: Class<S>): LicenseCollection<S> {
    return LicenseCollectionImpl(licenses = licenses.filterIsInstance(clazz), updatedAt = updatedAt)
  }

  /**
   * A license is kept if it matches the tool id or the sales code.
   */
  override fun filter(toolId: ToolId?, salesCode: ProductIdBySalesCode?): LicenseCollection<T> {
    return filter {
      it.validForApplicationType(toolId) || it.validForSalesCode(salesCode)
    }
  }

  override fun filter(tool: InstalledTool): LicenseCollection<T> {
    return filter {
      it.validFor(tool)
    }
  }

  override fun filter(tool: ToolWithVersions): LicenseCollection<T> {
    return filter {
      it.validFor(tool)
    }
  }

  /**
   * Each step keeps the narrower list only if it is not empty. Example: take A, which is active
   * but expired, and B, which is inactive but valid. The active list is [A]. No license in [A] is
   * unexpired, so the list stays [A]. The method returns A.
   */
  override fun best(at: Instant): T? {
    var result = licenses

    // Prioritize active licenses over inactive ones
    val active = licenses.filter { it.active }
    if (active.isNotEmpty()) {
      result = active
    }

    // Prioritize still valid licenses over expired ones
    val notExpired = result.filter { it.validUntil >= at }
    if (notExpired.isNotEmpty()) {
      result = notExpired
    }

    // Prioritize with higher "level" of subscription
    val maxLevel = result.maxOfOrNull { it.type }
    if (maxLevel != null) {
      result = result.filter { it.type == maxLevel }
    }
    else {
      return null
    }

    // Prioritize license which is valid the longest
    return result.maxByOrNull { it.validUntil }
  }
}
