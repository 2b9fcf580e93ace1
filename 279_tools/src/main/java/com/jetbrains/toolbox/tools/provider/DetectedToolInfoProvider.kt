package com.jetbrains.toolbox.tools.provider

import okio.Path

interface DetectedToolInfoProvider {
    /**
     * The result is never null, though its icon may be.
     */
    suspend fun provideFor(path: Path): DetectedProductInfoAndIcon
}
