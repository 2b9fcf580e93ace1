/*
 * Maps graphics backends to Skiko names and works out once which of them the running OS offers.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.platform.OS
import kotlinx.serialization.Serializable

@Serializable
enum class GraphicsApi(val skikoName: String) {
  Default(""),
  Software("SOFTWARE"),
  OpenGL("OPENGL"),
  Direct3D("DIRECT3D"),
  Metal("METAL");

  companion object {
    /**
     * Default comes first and Software last on every OS; Windows lists Direct3D before OpenGL.
     */
    val AVAILABLE = listOfNotNull(
      Default,
      if (OS.isWindows) Direct3D else null,
      if (OS.isMac) Metal else null,
      if (OS.isWindows || OS.isLinux) OpenGL else null,
      Software
    )
  }
}
