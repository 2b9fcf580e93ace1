/*
 * Configures the shared declaration extractor for C# by filling in the token sets it works with:
 * anchors, statement lists, declaration prefixes, atomic declarations and junk. Every element type
 * comes from the injected csharpElementTypeProvider, so this class never names a concrete parser
 * type. The parser itself comes from parserFactory, which is handed straight to
 * CodeDeclarationExtractorBase together with the language provider.
 */
package ai.grazie.code.indexing.lang.csharp

import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbCSharpElementTypeProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbParser
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxElementType
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase

class CSharpCodeDeclarationExtractor<Path, out BaseElementType: Any> (
  languageProvider: EmbLanguageProvider<Path>,
  csharpElementTypeProvider: EmbCSharpElementTypeProvider<BaseElementType>,
  parserFactory: () -> EmbParser,
) : CodeDeclarationExtractorBase<Path, EmbSyntaxElementType<BaseElementType>>(
  languageProvider, parserFactory
) {
  override val languages: Set<EmbLanguage> =
    setOf(EmbLanguage.cSharp)

  /**
   * Fixed at 1_000 for C#. The base class decides what unit this limit counts.
   */
  override val chunkLengthLimit: Int =
    1_000

  /**
   * Exactly five node kinds act as anchors. A declaration kind missing from this set is not an
   * anchor.
   */
  override val anchorDeclarationTokens: Set<EmbSyntaxElementType<BaseElementType>> =
    setOf(
      csharpElementTypeProvider.DELEGATE_DECLARATION,
      csharpElementTypeProvider.CLASS_DECLARATION,
      csharpElementTypeProvider.ENUM_DECLARATION,
      csharpElementTypeProvider.METHOD_DECLARATION,
      csharpElementTypeProvider.NAMESPACE_BLOCK_DECLARATION,
    )

  override val statementListTokens: Set<EmbSyntaxElementType<BaseElementType>> =
    setOf(
      csharpElementTypeProvider.BLOCK_LIST
    )

  /**
   * Holds both comment styles plus attribute nodes.
   */
  override val declarationPrefixTokens: Set<EmbSyntaxElementType<BaseElementType>> =
    setOf(
      csharpElementTypeProvider.END_OF_LINE_COMMENT,
      csharpElementTypeProvider.C_STYLE_COMMENT,
      csharpElementTypeProvider.ATTRIBUTE_DECLARATION,
    )

  /**
   * Variable definition statements are the only atomic declaration kind.
   */
  override val atomicDeclarationTokens: Set<EmbSyntaxElementType<BaseElementType>> =
    setOf(csharpElementTypeProvider.VARIABLE_DEFINITION_STATEMENT)

  /**
   * Braces and semicolons are joined by the provider's whole whitespace set. The + builds a new
   * set, so the provider's set is not changed.
   */
  override val junkTokens: Set<EmbSyntaxElementType<BaseElementType>> =
    setOf(
      csharpElementTypeProvider.LBRACE,
      csharpElementTypeProvider.RBRACE,
      csharpElementTypeProvider.SEMICOLON,
    ) + csharpElementTypeProvider.WHITESPACES
}
