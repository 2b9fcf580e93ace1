package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.image.internal.ImageId
import okio.Path

/**
 * A resolved tool instance detected on the local machine.
 */
data class DetectedToolInstance(val installationDirectory: Path, val productInfo: DetectedProductInfo, val icon: ImageId?) {
    /**
     * Namespace object for [DetectedToolInstance] factories.
     */
    object Factory
}
