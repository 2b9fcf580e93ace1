package com.jetbrains.toolbox.i18n.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName values act as type discriminators, so renaming one breaks decoding of data written
 * under the old name.
 */
@Serializable
@SerialName("LocalizableString")
sealed interface LocalizableStringDto {
    @Serializable
    @SerialName("Translate")
    data class Translate(val string: String, val args: List<Pair<String, String>>) : LocalizableStringDto

    /**
     * Argument values are DTOs themselves, so nesting can recurse.
     */
    @Serializable
    @SerialName("TranslateNested")
    data class TranslateNested(
        val string: String, val args: List<Pair<String, LocalizableStringDto>>
    ) : LocalizableStringDto

    @Serializable
    @SerialName("KeepAsIs")
    data class KeepAsIs(val string: String) : LocalizableStringDto
}
