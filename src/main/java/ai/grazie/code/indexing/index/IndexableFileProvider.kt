/*
 * Declares how a named file and its base path become an indexable file.
 */
package ai.grazie.code.indexing.index

import ai.grazie.code.indexing.types.IndexableFile
import ai.grazie.code.indexing.types.NamedFile

interface IndexableFileProvider<Path> {
    fun extractIndexableFile(file: NamedFile<Path>, basePath: Path): IndexableFile<Path>
}
