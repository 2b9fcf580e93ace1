/*
 * Holds a JVM resource reader rooted at mcp-builtin/, which supplies most bundled template icons.
 */
package com.jetbrains.toolbox.feature.mcp.builtin

import com.jetbrains.toolbox.platform.resource.ResourceReader
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader

internal object McpBuiltinResources {
  val reader: ResourceReader = jvmResourceReader("mcp-builtin/")
}
