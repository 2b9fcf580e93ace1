// Stands in for name.kropp.kotlinx.gettext.defaultLocale (kotlinx-gettext, not served here).
package name.kropp.kotlinx.gettext

import java.util.Locale

/**
 * The locale of the running JVM.
 */
val defaultLocale: Locale
  get() = Locale.getDefault()
