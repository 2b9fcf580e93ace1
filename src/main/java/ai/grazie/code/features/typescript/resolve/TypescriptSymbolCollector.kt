/*
 * Adapts the shared symbol collector to TypeScript syntax trees. The constructor's chosen
 * SymbolType values become a TokenSet that matches checks each node against. nodeToTypeStr turns a
 * node type into an enum name, and typeStrToSymbolType turns that name back into the enum.
 * isIgnored and isIdentifier tell the base collector which nodes fall in the skipped statement
 * kinds and which tokens are identifiers.
 */
package ai.grazie.code.features.typescript.resolve

import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.koog.rag.base.files.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.lang.javascript.JSElementTypes
import fleet.com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider
import fleet.com.intellij.lang.javascript.JSTokenTypes
import fleet.com.intellij.lang.typescript.TypeScriptStubElementTypes
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode

import java.util.Objects

class TypescriptSymbolCollector<Path : Any>(
  private val languageProvider: LanguageProvider<Path>,
  private val documentProvider: DocumentProvider<Path, *>,
  private val syntaxNodeProvider: SyntaxNodeProvider<Path>,
  symbols: Set<SymbolType> = SymbolType.entries.toSet()
) : CommonSymbolCollector<Path>(languageProvider, documentProvider, syntaxNodeProvider) {

  enum class SymbolType(val nodeType: IElementType) {
    CLASS(JSElementTypes.TYPESCRIPT_CLASS),
    FUNCTION(JSElementTypes.TYPESCRIPT_FUNCTION),
    /**
     * requireNonNull throws with the given message when SymbolType is first initialised, so a
     * missing stub element type fails there instead of leaving a null nodeType.
     */
    PARAMETER(Objects.requireNonNull(TypeScriptStubElementTypes.TYPESCRIPT_PARAMETER, "TYPESCRIPT_PARAMETER must not be null")),
    PROPERTY(JSElementTypes.PROPERTY),
    FIELD(Objects.requireNonNull(TypeScriptStubElementTypes.TYPESCRIPT_FIELD, "TYPESCRIPT_FIELD must not be null"))
  }

  /**
   * Only the requested symbols are matched; an empty set gives an empty TokenSet, so matches
   * returns false for every node.
   */
  private val matchedTypes: TokenSet = TokenSet.create(*symbols.map { it.nodeType }.toTypedArray())
  override val language: Language = Language.typeScript

  override fun nodeToTypeStr(node: SyntaxNode): String? {
    // Searches all entries, not just the selected ones, so a node of an unselected kind still gets
    // a name: a TYPESCRIPT_CLASS node yields "CLASS", and any other type yields null.
    return SymbolType.entries.find { it.nodeType == node.type }?.name
  }

  override fun matches(node: SyntaxNode): Boolean {
    return node.elementTypeIn(matchedTypes)
  }

  override fun isIgnored(node: SyntaxNode): Boolean = node.elementTypeIn(ignoredTypes)

  override fun isIdentifier(node: SyntaxNode): Boolean = node.type == JSTokenTypes.IDENTIFIER

  /**
   * Inverse of nodeToTypeStr, matched by exact case-sensitive enum name, so "class" returns null.
   */
  fun typeStrToSymbolType(type: String): SymbolType? = SymbolType.entries.find { it.name == type }

  companion object {
    // Block statements plus package and import statements are skipped
    private val ignoredTypes: TokenSet = JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS + setOf(
      JSElementTypes.PACKAGE_STATEMENT,
      JSElementTypes.IMPORT_STATEMENT
    )
  }
}
