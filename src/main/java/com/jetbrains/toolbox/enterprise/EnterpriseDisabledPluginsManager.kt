/*
 * Declares how a tool instance's enterprise-disabled plugins are refreshed against an installed
 * version and how its disabled-plugins file is removed.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.tools.model.ToolInstance

interface EnterpriseDisabledPluginsManager {
    fun updateEnterpriseDisabledPluginsIfRequired(toolInstance: ToolInstance, installedVersion: ToolV2?):ToolInstance
    fun removeDisabledPluginsFile(toolInstance: ToolInstance)
}
