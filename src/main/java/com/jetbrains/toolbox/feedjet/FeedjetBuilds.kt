package com.jetbrains.toolbox.feedjet

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.tools.model.ToolBuild

/**
 * The builds a feedjet link offers, one per platform; an install or update on another machine takes the one for its
 * OS and CPU architecture.
 */
interface FeedjetBuilds {
    /** Null when the feedjet has no build for [os] on [arch]. */
    fun getForPlatform(os: Os, arch: CpuArch): ToolBuild?
}
