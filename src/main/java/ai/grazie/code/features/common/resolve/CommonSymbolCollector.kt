/*
 * Collects one language's declarations from a file's syntax tree by walking it depth first.
 * Subclasses decide which nodes are declarations, which subtrees to skip, where the identifier is
 * and what type string to attach. Each symbol's name is cut from the document text at the
 * identifier node's offsets.
 */
package ai.grazie.code.features.common.resolve

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.grazie.code.insight.model.SymbolDefinition
import ai.grazie.code.insight.psi.fleet.SyntaxNodeProvider
import ai.koog.rag.base.files.DocumentProvider
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.com.jetbrains.lang.syntax.findFirstChild

/**
 * Collects the declarations of one language from a file's syntax tree: every node [matches] accepts, named by the text of
 * its identifier node; ignored nodes are skipped with everything inside them.
 */
abstract class CommonSymbolCollector<Path>(
    private val languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    private val syntaxNodeProvider: SyntaxNodeProvider<Path>,
) {
    /**
     * The cast lets a document of unknown type be handed back to text().
     */
    @Suppress("UNCHECKED_CAST")
    private val documents = documentProvider as DocumentProvider<Path, Any>

    abstract val language: Language

    abstract fun nodeToTypeStr(node: SyntaxNode): String?

    abstract fun matches(node: SyntaxNode): Boolean

    abstract fun isIgnored(node: SyntaxNode): Boolean

    abstract fun isIdentifier(node: SyntaxNode): Boolean

    open fun getIdentifierNode(node: SyntaxNode): SyntaxNode? = node.findFirstChild(::isIdentifier)

    suspend fun isApplicable(path: Path): Boolean = languageProvider.language(path) == language

    open suspend fun collectSymbols(path: Path): List<SymbolDefinition> {
        // No syntax tree or no document gives an empty list rather than an error.
        val root = syntaxNodeProvider.syntaxNode(path) ?: return emptyList()
        val text = documents.document(path)?.let { documents.text(it) } ?: return emptyList()
        val symbols = mutableListOf<SymbolDefinition>()
        fun visit(node: SyntaxNode) {
            // Skipping an ignored node skips everything below it as well.
            if (isIgnored(node)) return
            // A matched node without an identifier adds nothing, but its children are still
            // visited. Offsets must index the same text the document provider returns.
            if (matches(node)) getIdentifierNode(node)?.let { symbols += SymbolDefinition(text.substring(it.startOffset, it.endOffset), it.startOffset, nodeToTypeStr(node)) }
            node.children.forEach(::visit)
        }
        visit(root)
        return symbols
    }
}
