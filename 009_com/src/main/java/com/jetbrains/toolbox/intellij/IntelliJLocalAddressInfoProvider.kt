package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * A null result means no info could be built from the default vmoptions.
 */
interface IntelliJLocalAddressInfoProvider {
  /**
   * Constructs [IntelliJLocalAddressInfo] from the default vmoptions of the passed [toolInstance].
   */
  fun fromDefaultVmoptions(toolInstance: ToolInstance): IntelliJLocalAddressInfo?
}
