/*
 * Holds one ProcessSpecFactory, built with a null argument when the class initialises.
 */
package com.jetbrains.toolbox

class Singletons {
    companion object {
        @JvmField
        val instance: ProcessSpecFactory

        init {
            instance = ProcessSpecFactory(null)
        }
    }
}
