/*
 * Adapts an EmbDocumentProvider to the DocumentProvider interface by forwarding both document
 * lookup and text extraction to it unchanged, with the same Document type.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.koog.rag.base.files.DocumentProvider
import java.nio.file.Path

internal class DocumentProviderImpl<Document : Any>(
    private val embDocumentProvider: EmbDocumentProvider<Path, Document>
) : DocumentProvider<Path, Document> {
    override suspend fun document(path: Path): Document = embDocumentProvider.document(path)

    override suspend fun text(document: Document): CharSequence = embDocumentProvider.text(document)
}
