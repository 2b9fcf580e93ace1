package com.jetbrains.toolbox

interface EnvironmentViewManager {
    /**
     * `out` lets Loading and Error, typed Nothing, serve as any ModelState<T>.
     */
    sealed interface ModelState<out T> {
        data object Loading : ModelState<Nothing>
        data class Success<T>(val state: T) : ModelState<T>
        data class Error(val status: String) : ModelState<Nothing>

        /**
         * An empty companion allows extension functions on ModelState.Companion.
         */
        companion object
    }
}
