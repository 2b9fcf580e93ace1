/*
 * Lists graphics backends with their Skiko renderer names, and which ones the current operating
 * system can offer.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.app.os.Os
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
         * takeIf yields null on other platforms, so listOfNotNull drops that entry.
         */
        val AVAILABLE = listOfNotNull(
            Default,
            Direct3D.takeIf { Os.isWindows },
            Metal.takeIf { Os.isMac },
            OpenGL.takeIf { Os.isWindows || Os.isLinux },
            Software
        )
    }
}
