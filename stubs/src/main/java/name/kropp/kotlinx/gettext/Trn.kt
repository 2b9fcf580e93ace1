// Stands in for name.kropp.kotlinx.gettext.trn (kotlinx-gettext, not served here): plural choice, then MessageFormat arguments.
package name.kropp.kotlinx.gettext

import com.jetbrains.toolbox.i18n.gettext.trn as formattedTrn

fun I18n.trn(text: String, plural: String, n: Long, vararg args: Any?): String = formattedTrn(text, plural, n, *args)

fun I18n.trn(text: String, plural: String, n: Int, vararg args: Any?): String = formattedTrn(text, plural, n, *args)
