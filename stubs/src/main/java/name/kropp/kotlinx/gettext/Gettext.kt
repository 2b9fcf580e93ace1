// Stands in for name.kropp.kotlinx.gettext.Gettext (kotlinx-gettext, not served here): the translations the program ships.
package name.kropp.kotlinx.gettext

/**
 * The catalogs are read and looked up by the program's own gettext
 * ([com.jetbrains.toolbox.i18n.gettext.Gettext]); the library's versions named the source-text
 * translation both `Fallback` and `fallback`.
 */
object Gettext {
  @JvmField
  val Fallback: I18n = com.jetbrains.toolbox.i18n.gettext.Gettext.fallback

  val fallback: I18n
    get() = Fallback
}
