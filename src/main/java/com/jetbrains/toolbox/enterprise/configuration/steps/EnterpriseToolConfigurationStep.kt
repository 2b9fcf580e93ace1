package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * One step of the organization's configuration of an installed tool. The multistep configurator
 * runs the steps in order, each on the instance the previous step returned.
 */
interface EnterpriseToolConfigurationStep {
  /**
   * Named in the configurator's log; a step that gives no name is logged by its class name.
   */
  val displayName: LocalizableString
    get() = notr(javaClass.name)

  suspend fun execute(toolInstance: ToolInstance): ToolInstance
}
