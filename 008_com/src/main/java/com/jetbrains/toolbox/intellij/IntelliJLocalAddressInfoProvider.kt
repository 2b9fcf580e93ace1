/*
 * Contract for deriving IntelliJ local address info from default vmoptions, nullable.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.ToolInstance

interface IntelliJLocalAddressInfoProvider {
    suspend fun fromDefaultVmoptions(toolInstance: ToolInstance): IntelliJLocalAddressInfo?
}
