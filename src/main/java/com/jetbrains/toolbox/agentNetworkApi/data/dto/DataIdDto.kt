/*
 * Wraps a string identifier in a sealed, serializable type whose two inline value-class subtypes
 * tell whether it names text or image data.
 */
package com.jetbrains.toolbox.agentNetworkApi.data.dto

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@Serializable
sealed interface DataIdDto {
    val value: String

    @JvmInline
    @Serializable
    value class TextIdDto(override val value: String) : DataIdDto

    @JvmInline
    @Serializable
    value class ImageIdDto(override val value: String) : DataIdDto
}
