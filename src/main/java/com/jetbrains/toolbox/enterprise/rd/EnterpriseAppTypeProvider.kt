/*
 * Contract for reading a tool instance's application type and for returning a copy with it filled
 * in.
 */
package com.jetbrains.toolbox.enterprise.rd

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ToolInstance

interface EnterpriseAppTypeProvider {
    fun provideAppTypeFromExtension(toolInstance: ToolInstance): ApplicationType
    suspend fun updateToolExtensionAppType(toolInstance: ToolInstance): ToolInstance
}
