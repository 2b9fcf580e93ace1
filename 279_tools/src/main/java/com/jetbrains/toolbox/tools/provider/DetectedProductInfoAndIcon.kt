/*
 * Bundles detected product info with an icon id that may be null.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.model.DetectedProductInfo

data class DetectedProductInfoAndIcon(
    val toolInfo: DetectedProductInfo,
    val icon: ImageId?,
)
