package com.jetbrains.toolbox.gateway.widget

import com.jetbrains.toolbox.project.IconSet

/**
 * Icon descriptor for environment project rows.
 */
sealed interface RemoteEnvironmentProjectIcon {

    /**
     * An icon given by an [IconSet].
     */
    data class Image(val iconSet: IconSet) : RemoteEnvironmentProjectIcon

    /**
     * Avatar fallback built from a name and a seed.
     */
    data class Avatar(
        val name: String,
        val seed: String,
    ) : RemoteEnvironmentProjectIcon
}
