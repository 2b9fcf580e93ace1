package com.jetbrains.toolbox.platform.fileType.images.assets

import com.jetbrains.toolbox.platform.resource.ResourceReader
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader

// Holds the reader for resources under `file-types/`.
internal object FileTypeImageResources {
    /**
     * Lookups are relative to `file-types/`, so callers pass only short names.
     */
    val reader: ResourceReader = this.jvmResourceReader("file-types/")
}
