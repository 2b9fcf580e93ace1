/*
 * Exposes one VsInstanceFactory, created when the companion object initializes.
 */
package com.jetbrains.toolbox

class VsInstanceCompanionHolder {
    companion object {
        val Companion: VsInstanceFactory = VsInstanceFactory()
    }
}
