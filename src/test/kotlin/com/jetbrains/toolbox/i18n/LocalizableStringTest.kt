/*
 * Checks that localizable strings built from translated templates, literal pieces and nested
 * arguments render through the fallback Gettext, keep their raw templates, and come back equal
 * after a JSON round trip through LocalizableStringDto.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import com.jetbrains.toolbox.i18n.dto.toDto
import com.jetbrains.toolbox.i18n.dto.toLocalizableString
import com.jetbrains.toolbox.i18n.gettext.Gettext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json

class LocalizableStringTest {
  private val i18n = Gettext.fallback

  @Test
  fun `arguments fill their placeholders and joined strings keep their order`() {
    @Suppress("DEPRECATION")
    val message = trl("Failed to update {{appName}} to {{version}}", "appName" to "Rider", "version" to "2025.1") +
      notr(" {{appName}}") +
      trll("{{count}} left", "count" to notr("3"))

    // Arguments fill only the template that carries them: the literal " {{appName}}" stays as
    // written, and the count argument, itself the literal "3", fills "{{count}}" to give "3 left".
    assertEquals("Failed to update Rider to 2025.1 {{appName}}3 left", message.localize(i18n))
    // rawValue joins the unfilled templates in the order they were added.
    assertEquals("Failed to update {{appName}} to {{version}} {{appName}}{{count}} left", message.rawValue)
  }

  @Test
  fun `a string sent as its DTO comes back the same`() {
    val original = trll("{{tool}} needs {{what}}", "tool" to notr("Gateway"), "what" to trl("{{n}} GB", "n" to "2"))
    val json = Json.encodeToString(LocalizableStringDto.serializer(), original.toDto())

    val received = Json.decodeFromString(LocalizableStringDto.serializer(), json).toLocalizableString()

    // Equality covers the nested trl argument as well, so the DTO must carry every level of
    // arguments.
    assertEquals(original, received)
    assertEquals("Gateway needs 2 GB", received.localize(i18n))
  }
}
