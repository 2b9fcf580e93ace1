/*
 * Collects PHP symbol definitions by plugging PHP token and element types into the
 * CommonSymbolCollector hooks. Declaration nodes are picked by matches, their names by
 * isIdentifier and their labels by nodeToTypeStr. collectSymbols then strips the '$' from field
 * and variable names.
 */
package ai.grazie.code.indexing.lang.php.impl

import ai.grazie.code.features.common.resolve.CommonSymbolCollector
import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.indexing.chunk.isIn
import ai.grazie.code.insight.model.SymbolDefinition
import ai.grazie.code.insight.psi.elementTypeIn
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.koog.rag.base.files.DocumentProvider
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.php.lang.lexer.PhpTokenTypes
import fleet.com.jetbrains.php.lang.parser.PhpElementTypes

internal class PhpSymbolCollector<Path>(
    languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    syntaxNodeProvider: SyntaxNodeProvider<Path>,
    symbols: Set<SymbolType> = SymbolType.entries.toSet(),
) : CommonSymbolCollector<Path>(
    languageProvider,
    documentProvider,
    syntaxNodeProvider,
) {

    override val language: Language = Language.PHP

    /**
     * VARIABLE counts as an identifier alongside IDENTIFIER, which is why field and variable names
     * can arrive with a leading '$' that normalizePhpName removes.
     */
    private val identifierTypes: Set<IElementType> = setOf(PhpTokenTypes.IDENTIFIER, PhpTokenTypes.VARIABLE)
    private val modifiedNameTypes: Set<SymbolType> = setOf(SymbolType.FIELD, SymbolType.VARIABLE)

    /**
     * Built from the symbols argument, so passing a subset narrows what matches accepts.
     * nodeToTypeStr still searches every entry.
     */
    private val matchedTypes = TokenSet.create(*symbols.map { it.nodeType }.toTypedArray())

    // Strips the leading '$' from field and variable names, shifting the offset accordingly.
    private fun normalizePhpName(symbol: SymbolDefinition): SymbolDefinition {
        // symbol.type is compared with the enum name, the same string nodeToTypeStr returns. Only
        // FIELD and VARIABLE symbols are changed, and names without '$' pass through unchanged.
        return if (modifiedNameTypes.any { it.name == symbol.type } && symbol.name.startsWith("$")) {
            // For example, "$count" at offset 40 becomes "count" at offset 41, so the offset still
            // points at the name's first character.
            symbol.copy(name = symbol.name.substring(1), offset = symbol.offset + 1)
        } else {
            symbol
        }
    }

    override fun isIdentifier(node: SyntaxNode): Boolean {
        return node.type.isIn(identifierTypes)
    }

    override fun isIgnored(node: SyntaxNode): Boolean {
        return false
    }

    override fun matches(node: SyntaxNode): Boolean {
        return node.elementTypeIn(matchedTypes)
    }

    override fun nodeToTypeStr(node: SyntaxNode): String? {
        // Returns null for any node type that has no SymbolType entry.
        return SymbolType.entries.find { it.nodeType == node.type }?.name
    }

    override suspend fun collectSymbols(path: Path): List<SymbolDefinition> {
        return super.collectSymbols(path).map(::normalizePhpName)
    }

    enum class SymbolType(val nodeType: IElementType?) {
        CLASS(PhpElementTypes.CLASS),
        FUNCTION(PhpElementTypes.FUNCTION),
        METHOD(PhpElementTypes.CLASS_METHOD),
        FIELD(PhpElementTypes.CLASS_FIELD),
        VARIABLE(PhpElementTypes.VARIABLE)
    }
}
