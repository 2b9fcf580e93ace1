package ai.grazie.code.indexing.index

import ai.grazie.code.indexing.model.SourcePosition
import ai.grazie.code.indexing.types.IndexableFile
import ai.grazie.code.indexing.types.NamedFile
import java.nio.file.Path
import kotlin.io.path.relativeTo

/**
 * Default implementation of the [IndexableFileProvider] that converts [NamedFile] instances to [IndexableFile] instances.
 * This implementation uses a basic approach to create source positions based on relative file paths.
 */
object IndexableFileProviderImpl : IndexableFileProvider<Path> {
    /**
     * Converts the given [NamedFile] to an [IndexableFile] instance with source position semantics.
     *
     * @param file The file to be converted.
     * @param basePath The base path used to calculate the relative path representing the file in the source position.
     */
    override fun extractIndexableFile(file: NamedFile<Path>, basePath: Path): IndexableFile<Path> {
        // relativeTo throws IllegalArgumentException when file.path and basePath cannot be
        // related, for example when they have different roots. Both offsets are zero and
        // locationType is null, so the position carries only the relative path.
        return IndexableFile(
            namedFile = file,
            sourcePosition = SourcePosition(
                relativePath = file.path.relativeTo(basePath).toString(),
                startOffset = 0,
                endOffset = 0,
                locationType = null
            )
        )
    }
}
