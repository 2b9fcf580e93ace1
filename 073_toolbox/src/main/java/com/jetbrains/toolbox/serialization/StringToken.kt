/*
 * Holds a single string, serialized by the default @Serializable serializer as one field.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
data class StringToken(val value: String)
