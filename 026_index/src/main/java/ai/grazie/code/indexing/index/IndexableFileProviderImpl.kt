/*
 * Wraps a named file as an indexable file whose source position holds the file's path relative to
 * the base path, normalized by FileUtils.
 */
package ai.grazie.code.indexing.index

import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.types.IndexableFile
import ai.grazie.code.indexing.types.NamedFile
import ai.grazie.code.indexing.types.utils.FileUtils
import java.nio.file.Path
import kotlin.io.path.relativeTo

object IndexableFileProviderImpl : IndexableFileProvider<Path> {
    override fun extractIndexableFile(file: NamedFile<Path>, basePath: Path): IndexableFile<Path> {
        // Offsets are fixed at 0 to 0 with no page, so files differ only by their relative path.
        return IndexableFile(
            file = file,
            range = SourcePosition(
                relativePath = FileUtils.toNormalizedPath(file.path.relativeTo(basePath).toString()),
                from = 0,
                to = 0,
                page = null,
            )
        )
    }
}
