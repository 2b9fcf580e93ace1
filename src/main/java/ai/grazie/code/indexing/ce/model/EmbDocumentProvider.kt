/*
 * Gives the indexing documents by path, and their text.
 */
package ai.grazie.code.indexing.ce.model

interface EmbDocumentProvider<Path, Document : Any> {
    suspend fun charsByPath(path: Path): CharSequence
    suspend fun document(path: Path): Document
    suspend fun text(document: Document): CharSequence
}
