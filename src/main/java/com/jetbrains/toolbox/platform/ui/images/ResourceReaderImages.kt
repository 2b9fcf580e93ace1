package com.jetbrains.toolbox.platform.ui.images

import com.jetbrains.toolbox.platform.resource.ResourceReader

/** [resourceImage] read from this reader. */
fun ResourceReader.resourceImage(name: String, isDark: Boolean = false, themed: Boolean = true): SourceImage =
  resourceImage(this, name, isDark, themed)
