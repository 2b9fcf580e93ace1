/*
 * Bundles a target build with a name and patch list; enabled is a constructor parameter only.
 */
package com.jetbrains.toolbox

class PatchRequest(
    val target: ProductBuild,
    val name: String = "",
    val patches: PatchList = PatchList.NO_PATCHES,
    enabled: Boolean = true)
