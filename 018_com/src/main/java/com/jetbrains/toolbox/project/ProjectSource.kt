/*
 * Marks project sources as a serializable sealed interface, so kotlinx.serialization encodes them
 * polymorphically by subtype.
 */
package com.jetbrains.toolbox.project

import kotlinx.serialization.Serializable

@Serializable
sealed interface ProjectSource {

    companion object {

    }

}
