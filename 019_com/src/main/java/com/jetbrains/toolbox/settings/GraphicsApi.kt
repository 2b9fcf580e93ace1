/*
 * Enumerates graphics back ends with their skiko names; AVAILABLE always keeps Default and
 * Software, adding Direct3D on Windows, Metal on macOS and OpenGL on Windows or Linux.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.platform.os.systemInfo.Os
import kotlinx.serialization.Serializable

@Serializable
enum class GraphicsApi(val skikoName: String) {
  Default(""),
  Software("SOFTWARE"),
  OpenGL("OPENGL"),
  Direct3D("DIRECT3D"),
  Metal("METAL");

  companion object {
    val AVAILABLE = listOfNotNull<GraphicsApi>(
      Default,
      Direct3D.takeIf { Os.isWindows() },
      Metal.takeIf { Os.isMac() },
      OpenGL.takeIf { Os.isWindows() || Os.isLinux() },
      Software,
    )
  }
}
