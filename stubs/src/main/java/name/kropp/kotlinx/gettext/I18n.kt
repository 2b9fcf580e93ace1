// Stands in for name.kropp.kotlinx.gettext.I18n (kotlinx-gettext, not served here): the program's own gettext interface.
package name.kropp.kotlinx.gettext

/**
 * The program carries its own copy of this interface; the callers of the library's name get it.
 */
typealias I18n = com.jetbrains.toolbox.i18n.gettext.I18n
