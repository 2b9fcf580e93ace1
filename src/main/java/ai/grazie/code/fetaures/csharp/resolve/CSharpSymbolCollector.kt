/*
 * Adapts the shared symbol collector to C# syntax trees, with the same flow as the TypeScript
 * collector. The chosen SymbolType values become the TokenSet used by matches, and enum names
 * serve as the string form of node types. It also overrides getIdentifierNode, because a C#
 * declaration keeps its name inside an id-role child rather than as a direct token.
 */
package ai.grazie.code.fetaures.csharp.resolve

import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.koog.rag.base.files.DocumentProvider
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.csharp.parser.CSharpTokenType
import fleet.com.jetbrains.csharp.parser.CsIdRoleNode
import fleet.com.jetbrains.csharp.parser.CsNode
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild

class CSharpSymbolCollector<Path : Any>(
  languageProvider: LanguageProvider<Path>,
  documentProvider: DocumentProvider<Path, *>,
  syntaxNodeProvider: SyntaxNodeProvider<Path>,
  symbols: Set<SymbolType> = SymbolType.entries.toSet()
) : CommonSymbolCollector<Path>(languageProvider, documentProvider, syntaxNodeProvider) {
  enum class SymbolType(val nodeType: IElementType) {
    CLASS(CsNode.CLASS_DECLARATION),
    METHOD(CsNode.METHOD_DECLARATION),
    CONSTRUCTOR(CsNode.CTOR_DECLARATION),
    PROPERTY(CsNode.PROPERTY_DECLARATION),
  }

  /**
   * An empty symbols set leaves matchedTypes empty, so no node matches.
   */
  private val matchedTypes: TokenSet = TokenSet.create(*symbols.map { it.nodeType }.toTypedArray())
  override val language: Language = Language.cSharp

  override fun nodeToTypeStr(node: SyntaxNode): String? {
    // Looks across all four entries regardless of the selected symbols; a METHOD_DECLARATION node
    // yields "METHOD".
    return SymbolType.entries.find { it.nodeType == node.type }?.name
  }

  override fun matches(node: SyntaxNode): Boolean {
    return node.elementTypeIn(matchedTypes)
  }

  /**
   * Only using directives are skipped; every other node type counts as not ignored.
   */
  override fun isIgnored(node: SyntaxNode): Boolean = node.type == CsNode.USING_DIRECTIVE

  override fun isIdentifier(node: SyntaxNode): Boolean = node.type == CSharpTokenType.IDENTIFIER

  fun typeStrToSymbolType(type: String): SymbolType? = SymbolType.entries.find { it.name == type }

  // The identifier sits inside the first child whose type is an id-role node
  override fun getIdentifierNode(node: SyntaxNode): SyntaxNode? = run {
    // Returns null when no child has an id-role type; otherwise the search continues inside the
    // first such child.
    val nameNode = node.findFirstChild { it.type is CsIdRoleNode } ?: return@run null
    nameNode.findFirstChild(CSharpTokenType.IDENTIFIER)
  }
}
