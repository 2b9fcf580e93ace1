// Stand-in for the PHP lexer: this build has no PHP grammar, so starting it says so.
package fleet.com.jetbrains.php.lang.lexer

import fleet.com.intellij.lang.UnavailableLexer
import fleet.com.intellij.lexer.Lexer

/** [highlightingMode] is kept for the callers; the lexer reads nothing either way. */
class PhpLexer(val highlightingMode: Boolean) : Lexer by UnavailableLexer("PHP")
