/*
 * Implements EmbCSharpElementTypeProvider by wrapping the Fleet C# parser's own IElementType
 * constants in EmbSyntaxElementTypeAdapter. Syntax nodes such as declarations, BLOCK_LIST and
 * attributes come from CsNode. Lexical tokens such as comments, braces, semicolons and whitespace
 * come from CSharpTokenType. Because this is an object, each adapter is created once when the
 * object is first initialised. That single set of adapters is then shared by every
 * CSharpCodeDeclarationExtractor that is given this object, as the factory does.
 */
package ai.grazie.code.indexing.lang.csharp.impl

import ai.grazie.code.indexing.ce.model.parsers.EmbCSharpElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.parser.impl.EmbSyntaxElementTypeAdapter

import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.csharp.parser.CSharpTokenType
import fleet.com.jetbrains.csharp.parser.CsNode

object CSharpElementTypeAdapter : EmbCSharpElementTypeProvider<IElementType> {
  /**
   * Every property passes through this one helper, so all adapters are built the same way.
   */
  private fun createAdapter(type: IElementType): EmbSyntaxElementType<IElementType> =
    EmbSyntaxElementTypeAdapter(type)

  override val DELEGATE_DECLARATION: EmbSyntaxElementType<IElementType> =
    createAdapter(CsNode.DELEGATE_DECLARATION)

  override val CLASS_DECLARATION: EmbSyntaxElementType<IElementType> =
    createAdapter(CsNode.CLASS_DECLARATION)

  override val ENUM_DECLARATION: EmbSyntaxElementType<IElementType> =
    createAdapter(CsNode.ENUM_DECLARATION)

  override val METHOD_DECLARATION: EmbSyntaxElementType<IElementType> =
    createAdapter(CsNode.METHOD_DECLARATION)

  override val NAMESPACE_BLOCK_DECLARATION: EmbSyntaxElementType<IElementType> =
    createAdapter(CsNode.NAMESPACE_BLOCK_DECLARATION)

  override val BLOCK_LIST: EmbSyntaxElementType<IElementType> =
    createAdapter(CsNode.BLOCK_LIST)

  /**
   * Comments are lexer tokens, so they come from CSharpTokenType and not from CsNode.
   */
  override val END_OF_LINE_COMMENT: EmbSyntaxElementType<IElementType> =
    createAdapter(CSharpTokenType.END_OF_LINE_COMMENT)

  override val C_STYLE_COMMENT: EmbSyntaxElementType<IElementType> =
    createAdapter(CSharpTokenType.C_STYLE_COMMENT)

  override val ATTRIBUTE_DECLARATION: EmbSyntaxElementType<IElementType> =
    createAdapter(CsNode.ATTRIBUTE_DECLARATION)

  override val VARIABLE_DEFINITION_STATEMENT: EmbSyntaxElementType<IElementType> =
    createAdapter(CsNode.VARIABLE_DEFINITION_STATEMENT)

  override val LBRACE: EmbSyntaxElementType<IElementType> =
    createAdapter(CSharpTokenType.LBRACE)

  override val RBRACE: EmbSyntaxElementType<IElementType> =
    createAdapter(CSharpTokenType.RBRACE)

  override val SEMICOLON: EmbSyntaxElementType<IElementType> =
    createAdapter(CSharpTokenType.SEMICOLON)

  /**
   * The parser's whitespace TokenSet is expanded into its members. Each member is wrapped on its
   * own, so the extractor can add all of them to its junk set.
   */
  override val WHITESPACES: Set<EmbSyntaxElementType<IElementType>> =
    CSharpTokenType.WHITESPACES.types.map(::createAdapter).toSet()
}
