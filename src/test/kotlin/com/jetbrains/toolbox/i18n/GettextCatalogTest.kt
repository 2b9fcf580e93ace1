/*
 * Loads a Russian gettext catalog from text and checks localisation with placeholders and plural
 * forms. The catalog's Plural-Forms header picks one of three forms. The fallback catalog uses the
 * English singular/plural rule, and fuzzy entries are ignored.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.Gettext
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import com.jetbrains.toolbox.i18n.gettext.trn as formattedTrn

class GettextCatalogTest {
  private val russian = Gettext.load(
    Locale("ru"),
    """
    msgid ""
    msgstr ""
    "Content-Type: text/plain; charset=UTF-8\n"
    "Plural-Forms: nplurals=3; plural=(n%10==1 && n%100!=11 ? 0 : n%10>=2 && n%10<=4 && (n%100<10 || n%100>=20) ? 1 : 2);\n"

    msgid "Failed to install {{appName}}"
    msgstr "Не удалось установить {{appName}}"

    msgid "{{count}} tool is being updated"
    msgid_plural "{{count}} tools are being updated"
    msgstr[0] "Обновляется {{count}} инструмент"
    msgstr[1] "Обновляются {{count}} инструмента"
    msgstr[2] "Обновляются {{count}} "
    "инструментов"

    #, fuzzy
    msgid "Close"
    msgstr "Закрыть"

    msgid "{0,number,integer} update available"
    msgid_plural "{0,number,integer} updates available"
    msgstr[0] "Доступно {0,number,integer} обновление"
    msgstr[1] "Доступно {0,number,integer} обновления"
    msgstr[2] "Доступно {0,number,integer} обновлений"
    """.trimIndent().byteInputStream(),
  )

  /**
   * Builds a plural message from count n and also substitutes n for {{count}}, so the same n
   * chooses the form and fills the text.
   */
  private fun updating(n: Int) = trn("{{count}} tool is being updated", "{{count}} tools are being updated", n, "count" to n.toString())

  @Test
  fun `a translated string with a placeholder and a plural comes out right`() {
    assertEquals("Не удалось установить Rider", trl("Failed to install {{appName}}", "appName" to "Rider").localize(russian))
    // 21 % 10 is 1 and 21 % 100 is 21, not 11, so the rule picks form 0.
    assertEquals("Обновляется 21 инструмент", updating(21).localize(russian))
    // 3 % 10 is between 2 and 4, and 3 % 100 is below 10, so the rule picks form 1.
    assertEquals("Обновляются 3 инструмента", updating(3).localize(russian))
    // 11 % 100 is 11, so the first branch fails; the second fails too, leaving form 2. That form's
    // text is spread over two quoted lines, which are joined.
    assertEquals("Обновляются 11 инструментов", updating(11).localize(russian))
    // With the positional pattern, 5 chooses the form and also fills {0}; 5 % 10 is 5, outside
    // 2–4, so form 2.
    assertEquals("Доступно 5 обновлений", russian.formattedTrn("{0,number,integer} update available", "{0,number,integer} updates available", 5, 5))
  }

  @Test
  fun `without a translation the source text is chosen by the English rule and fuzzy entries are skipped`() {
    // The English rule uses the singular only for 1, so 0 takes the plural text.
    assertEquals("1 tool is being updated", updating(1).localize(Gettext.fallback))
    assertEquals("0 tools are being updated", updating(0).localize(Gettext.fallback))
    // The "Close" entry is marked fuzzy, so its translation is ignored and the source text comes
    // back.
    assertEquals("Close", trl("Close").localize(russian))
  }
}
