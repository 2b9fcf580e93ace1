/*
 * Base for filters that decide by an application type string. Subclasses implement only
 * acceptsApplicationType, and the three filter methods apply it to patch items by applicationId,
 * to descriptors by id and to installed tools by name.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.PatchInfo

import org.jetbrains.annotations.NotNull

/**
 * Filters items by their application type.
 */
public abstract class ItemFilter {
  public abstract fun acceptsApplicationType(@NotNull applicationType: String): Boolean

  private fun acceptsItem(item: PatchInfo): Boolean = acceptsApplicationType(item.applicationId)

  private fun acceptsApplication(item: AppDescriptor): Boolean = acceptsApplicationType(item.id)

  private fun acceptsEntry(item: InstalledTool): Boolean = acceptsApplicationType(item.name)

  /**
   * Each filter method returns a new list that keeps the accepted elements in their original
   * order.
   */
  public fun filterItems(list: List<PatchInfo>): List<PatchInfo> {
    return list.filter { entry -> acceptsItem(entry) }
  }

  public fun filterApplications(list: List<AppDescriptor>): List<AppDescriptor> {
    return list.filter { entry -> acceptsApplication(entry) }
  }

  public fun filterEntries(list: List<InstalledTool>): List<InstalledTool> {
    return list.filter { entry -> acceptsEntry(entry) }
  }
}
