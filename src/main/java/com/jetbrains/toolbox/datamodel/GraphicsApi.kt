/*
 * Graphics backends with their skiko names, plus the subset offered on the running OS.
 */
package com.jetbrains.toolbox.datamodel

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
         * Default comes first and Software last; listOfNotNull drops the backends the OS lacks, so
         * Linux gets Default, OpenGL, Software.
         */
        val AVAILABLE = listOfNotNull(
            Default,
            if (OS.isWindows()) Direct3D else null,
            if (OS.isMac()) Metal else null,
            if (OS.isWindows() || OS.isLinux()) OpenGL else null,
            Software
        )
    }
}
