package com.jetbrains.toolbox.platform.tools.entities

/**
 * The amount of a tool progress: a known fraction between 0 and 1, or unknown.
 */
sealed interface ProgressValue {
    data class Definite(val value: Float) : ProgressValue

    data object Indefinite : ProgressValue
}
