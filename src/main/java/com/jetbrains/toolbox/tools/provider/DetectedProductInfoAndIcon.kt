/*
 * Pairs detected product information with its icon id, which may be null when no icon exists.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.model.DetectedProductInfo

data class DetectedProductInfoAndIcon(
    val toolInfo: DetectedProductInfo,
    val icon: ImageId?
)
