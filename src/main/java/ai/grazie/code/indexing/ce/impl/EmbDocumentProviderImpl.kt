/*
 * Backs the embedding document provider with a path-keyed DocumentProvider, by default
 * JVMDocumentProvider, where each document is its own Path and every call goes straight through.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.files.jvm.JVMDocumentProvider
import ai.grazie.code.files.model.Documents
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.koog.rag.base.files.DocumentProvider
import java.nio.file.Path

internal class EmbDocumentProviderImpl(
    private val documentProvider: DocumentProvider<Path, Path> = JVMDocumentProvider
) : EmbDocumentProvider<Path, Path> {
    override suspend fun charsByPath(path: Path): CharSequence = Documents.charsByPath(documentProvider, path)

    /**
     * The !! turns a null lookup into a NullPointerException, so callers get either a non-null
     * Path or an exception.
     */
    override suspend fun document(path: Path): Path = documentProvider.document(path)!!

    override suspend fun text(document: Path): CharSequence = documentProvider.text(document)
}
