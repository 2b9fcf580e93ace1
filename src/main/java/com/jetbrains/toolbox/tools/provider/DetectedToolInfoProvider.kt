package com.jetbrains.toolbox.tools.provider

import okio.Path

interface DetectedToolInfoProvider {
    /**
     * Null when the path holds no product this provider knows; the icon may be null too.
     */
    suspend fun provideFor(path: Path): DetectedProductInfoAndIcon?
}
