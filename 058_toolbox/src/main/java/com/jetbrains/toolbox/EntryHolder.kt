/*
 * Base class giving every subclass one shared ModelConverter, static for Java callers.
 */
package com.jetbrains.toolbox

abstract class EntryHolder {

    companion object {
        @JvmField
        val defaults = ModelConverter()
    }
}
