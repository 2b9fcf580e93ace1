/*
 * Describes a user install root, a system install root and further system roots.
 */
package com.jetbrains.toolbox

import okio.Path

interface WellKnownPaths{

    val userInstallPath: Path

    val systemInstallPath : Path

    val additionalSystemInstallPaths: List<Path>

}
