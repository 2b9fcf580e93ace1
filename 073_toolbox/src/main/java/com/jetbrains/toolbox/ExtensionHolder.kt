/*
 * Exposes one shared VsInstanceFactory as a static field for Java callers.
 */
package com.jetbrains.toolbox

class ExtensionHolder {

    companion object {
        @JvmField
        val INSTANCE = VsInstanceFactory()
    }
}
