/*
 * Bundles an install target with a label and patch mode, defaulting to no patches.
 */
package com.jetbrains.toolbox

class InstallOptions(
    target: InstallTarget,
    val label: String = "",
    val patchMode: PatchMode = PatchMode.NO_PATCHES,
    enabled: Boolean = true
) {
    val target: InstallTarget

    init {
        this.target = target
    }
}
