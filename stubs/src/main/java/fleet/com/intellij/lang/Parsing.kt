// Stand-in for the language parsers' parsing interfaces: the builder a parser marks its tree in and
// the parsers themselves.
package fleet.com.intellij.lang

import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.psi.tree.IElementType

/** Where a parser reads tokens and marks the tree it finds; the indexing code supplies it. */
interface PsiBuilder

/** A parser for one language. */
interface PsiParser

/** A parser that marks its tree into a [PsiBuilder], starting with [root]. */
interface LightPsiParser : PsiParser {
  fun parseLight(root: IElementType, builder: PsiBuilder)
}

/** The message of every parser stand-in of this build: it has no grammar, so it parses nothing. */
internal fun noParser(language: String): Nothing =
  throw UnsupportedOperationException("This build has no $language parser: $language files are indexed without structure")

/** A lexer for a language this build cannot read: starting it says so. */
internal class UnavailableLexer(private val language: String) : Lexer {
  override fun start(buffer: CharSequence) = noParser(language)
  override val tokenType: IElementType? get() = null
  override val tokenStart: Int get() = 0
  override val tokenEnd: Int get() = 0
  override fun advance() = noParser(language)
}
