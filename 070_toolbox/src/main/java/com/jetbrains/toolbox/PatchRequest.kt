/*
 * Wraps an install status with a path and a patch result, both optional through defaults.
 */
package com.jetbrains.toolbox

class PatchRequest(
    val descriptor: InstallStatus,
    val path: String = "",
    val patches: PatchResult = PatchResult.NO_PATCHES,
    integratedSuccessfully: Boolean = true,
)
