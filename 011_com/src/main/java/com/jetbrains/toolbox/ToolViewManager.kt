/*
 * Declares a contract of factory methods, each taking identifying input (a tool id string, a
 * distribution id, a build, a license agreement or an enterprise suggestion) and returning a view
 * model. The interface holds no state and requires no order of calls; each method stands alone.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import com.jetbrains.toolbox.viewmodel.LicenseAgreementViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolViewModelImpl

interface ToolViewManager {
  fun toolsList(): ToolsListViewModel
  /**
   * Unlike installedToolMeta, the result is nullable, so callers must handle getting no view model
   * for the given id.
   */
  fun availableToolMeta(toolId: String): AvailableToolMetaViewModel?
  fun installedToolMeta(toolId: String): InstalledToolMetaViewModel
  /**
   * Also nullable: callers must cover the case where no versions view model is produced.
   */
  fun getToolVersionsViewModel(toolId: String): ToolVersionsViewModel?
  fun getWhatsNewInAvailableToolViewModel(distributionId: DistributionId): WhatsNewInAvailableToolViewModelImpl
  fun getWhatsNewInInstalledToolViewModel(toolId: String, workOrIdentifyingString: Boolean): WhatsNewInInstalledToolViewModel
  /**
   * The view model is built from the agreement together with the id of the tool it applies to.
   */
  fun licenseAgreement(licenseAgreement: LicenseAgreement, toolId: String): LicenseAgreementViewModel
  /**
   * Returns a concrete implementation class rather than an interface, as the available-tool
   * what's-new method does, so callers depend on those classes directly.
   */
  fun proposeInstall(build: ToolBuild): InstallToolViewModelImpl
  fun joinEnterprise(suggestion: ToolboxEnterpriseMachineConfigSuggestion, workOrIdentifyingString: Boolean): JoinEnterpriseViewModel
  fun kitchenSink(): KitchenSinkViewModel
}
