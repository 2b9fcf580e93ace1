/*
 * Returns each file's syntax tree, caching the tree by path in a concurrent map after the first
 * successful parse.
 */
package ai.grazie.code.insight.psi.fleet

import ai.grazie.code.files.model.Language
import ai.grazie.code.files.model.LanguageProvider
import ai.koog.rag.base.files.DocumentProvider
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import java.util.concurrent.ConcurrentHashMap

/** Parses each file once, with the parser its language maps to (a new parser per file), and keeps the tree. */
class CachedSyntaxNodeProvider<Path : Any>(
    private val languageProvider: LanguageProvider<Path>,
    documentProvider: DocumentProvider<Path, *>,
    private val parsers: Map<Language, () -> SyntaxNodeParser>,
) : SyntaxNodeProvider<Path> {
    /**
     * The cast lets the result of document() be passed back to text(), whose document type the
     * star projection hides.
     */
    @Suppress("UNCHECKED_CAST")
    private val documents = documentProvider as DocumentProvider<Path, Any>
    private val trees = ConcurrentHashMap<Path, SyntaxNode>()

    override suspend fun syntaxNode(path: Path): SyntaxNode? {
        trees[path]?.let { return it }
        // A file whose language has no parser yields null and is not cached, so it is looked up
        // again on every call.
        val parser = parsers[languageProvider.language(path)] ?: return null
        // A file with no document also yields null without caching.
        val text = documents.document(path)?.let { documents.text(it) } ?: return null
        return parser().parse(text).also { trees[path] = it }
    }
}
