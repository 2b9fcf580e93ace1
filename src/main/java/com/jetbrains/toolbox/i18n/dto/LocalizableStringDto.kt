/*
 * Converts localized strings to and from a serializable sealed DTO so they can be encoded with
 * kotlinx.serialization and rebuilt later. toDto maps each known implementation to a DTO case and
 * recurses into nested arguments. toLocalizableString reverses this through trl, trll and notr.
 */
package com.jetbrains.toolbox.i18n.dto

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.impl.FormattableLocalizableString
import com.jetbrains.toolbox.i18n.impl.FormattableNestedLocalizableString
import com.jetbrains.toolbox.i18n.impl.SimpleLocalizableString
import com.jetbrains.toolbox.i18n.impl.VerbatimLocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.trll
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Converts a LocalizableString to its DTO form.
 */
fun LocalizableString.toDto(): LocalizableStringDto {
  // Only these four types convert; any other LocalizableString implementation throws
  // IllegalStateException. Nested argument values are converted recursively.
  return when (this) {
    is SimpleLocalizableString -> LocalizableStringDto.Translate(
      string = this.value,
      args = emptyList()
    )
    is FormattableLocalizableString -> LocalizableStringDto.Translate(
      string = this.value,
      args = this.args.toList()
    )
    is FormattableNestedLocalizableString -> LocalizableStringDto.TranslateNested(
      string = this.value,
      args = this.args.map { (key, value) ->
        key to value.toDto()
      }
    )
    is VerbatimLocalizableString -> LocalizableStringDto.KeepAsIs(this.value)
    else -> throw IllegalStateException("Unknown LocalizableString type: ${this::class.simpleName}")
  }
}

/**
 * Converts a DTO back to a LocalizableString.
 */
fun LocalizableStringDto.toLocalizableString(): LocalizableString {
  // The when covers the sealed interface fully, so no else branch is needed, and a new DTO case
  // fails to compile until handled here.
  return when (val dto = this) {
    is LocalizableStringDto.Translate -> {
      // Empty args select the single-argument trl overload, so a SimpleLocalizableString, stored
      // with emptyList(), comes back through trl(string).
      if (dto.args.isEmpty()) {
        trl(dto.string)
      } else {
        // Pairs are spread as varargs in their stored list order.
        trl(dto.string, *dto.args.toTypedArray())
      }
    }

    is LocalizableStringDto.TranslateNested -> {
      // A nested string stored with no arguments is rebuilt with trl, not trll.
      if (dto.args.isEmpty()) {
        // Fallback to simple translation if no nested args
        trl(dto.string)
      } else {
        // Each nested DTO is converted back recursively, so the rebuilt depth matches the DTO
        // depth.
        val nestedArgs = dto.args.map<Pair<String, LocalizableStringDto>, Pair<String, LocalizableString>> { (key, valueDto) ->
          key to valueDto.toLocalizableString()
        }
        trll(dto.string, *nestedArgs.toTypedArray())
      }
    }

    is LocalizableStringDto.KeepAsIs -> {
      notr(dto.string)
    }
  }
}

/**
 * These SerialName values become the type discriminators in encoded data, so renaming one stops
 * older encoded data from decoding.
 */
@Serializable
@SerialName("LocalizableString")
sealed interface LocalizableStringDto {
    @Serializable
    @SerialName("Translate")
    data class Translate(val string: String, val args: List<Pair<String, String>>) : LocalizableStringDto

    @Serializable
    @SerialName("TranslateNested")
    data class TranslateNested(
        val string: String, val args: List<Pair<String, LocalizableStringDto>>
    ) : LocalizableStringDto

    @Serializable
    @SerialName("KeepAsIs")
    data class KeepAsIs(val string: String) : LocalizableStringDto
}
