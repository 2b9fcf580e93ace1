package ai.grazie.code.files.model

import ai.koog.rag.base.files.DocumentProvider
import ai.koog.rag.base.files.FileMetadata
import ai.koog.rag.base.files.FileSystemProvider

/** Reading documents through a [DocumentProvider]. */
object Documents {
  /** The text of the document at [path]; empty when there is no document. */
  suspend fun <Path, Document : Any> charsByPath(provider: DocumentProvider<Path, Document>, path: Path): CharSequence {
    val document: Document? = provider.document(path)
    return document?.let { provider.text(it) } ?: ""
  }
}

/** Whether [path] is a file (false when it does not exist). */
suspend fun <Path> FileSystemProvider.ReadOnly<Path>.isFile(path: Path): Boolean =
  metadata(path)?.type == FileMetadata.FileType.File

/** Whether [path] is a folder (false when it does not exist). */
suspend fun <Path> FileSystemProvider.ReadOnly<Path>.isDirectory(path: Path): Boolean =
  metadata(path)?.type == FileMetadata.FileType.Directory
