/*
 * Holds the MCP logo loaded from the bundled SVG resource, once as a caching UI image and once as
 * a plain platform image; both load when the object is first accessed.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.platform.ui.images.cachingUiImage

internal object Statics {
    val MCP_LOGO: UiImage = Statics.jvmResourceReader().image("images/mcp.svg").cachingUiImage
    val MCP_DEFAULT_IMAGE: Image = Statics.jvmResourceReader().image("images/mcp.svg").image
}
