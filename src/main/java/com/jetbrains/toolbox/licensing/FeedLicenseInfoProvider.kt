/*
 * Keeps one non-commercial license record in step with the tool feed. A coroutine started at
 * construction watches the non-commercial status of the available tools. For each value, inside a
 * kernel `change`, it updates the existing non-commercial `LicenseInfoEntity` or creates a new
 * one.
 */
package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.tools.model.licensing.LicenseInfoEntity
import com.jetbrains.toolbox.tools.model.licensing.LicenseType
import com.jetbrains.toolbox.tools.model.licensing.NCLicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.ProductIdByTool
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class FeedLicenseInfoProvider(
  private val availableTools: AvailableToolsFacade,
  coroutineScope: CoroutineScope,
) : LicenseInfoProviderComponentImpl(LicenseSource(value = "feed")) {

  init {
    coroutineScope.launch {
      // `collectLatest` cancels a write still in progress when a newer list of application types
      // arrives, so only the latest list is stored.
      availableTools.tools.observeNonCommercialStatus().collectLatest { applicationTypes ->
        change {
          // `singleOrNull` gives null when no entity matches and also when several match; either
          // way a new entity is added.
          val existingEntity = LicenseInfoEntity.all().singleOrNull { it.info.type == LicenseType.NON_COMMERCIAL }
          val info = NCLicenseInfo(applicationTypes.map { ProductIdByTool(it) })
          if (existingEntity != null) {
            existingEntity.setInfo(this, info)
          }
          else {
            LicenseInfoEntity.new(this, info)
          }
        }
      }
    }
  }
}
