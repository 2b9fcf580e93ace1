package ai.grazie.code.files.model.ignore

import ai.grazie.code.files.model.isFile
import ai.koog.rag.base.files.FileSystemProvider
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Creates a [DotIgnoreFilter] from the dot-ignore files found directly inside the given [roots].
 * Only entries whose name is one of [configFilenames] and that are regular files are used.
 */
suspend fun createTopLevelDotIgnoreFilter(
    roots: Set<Path>,
    fs: FileSystemProvider.ReadOnly<Path>,
    configFilenames: Set<String> = DotIgnoreFilter.ALL_DOT_IGNORE_FILE_NAMES
): DotIgnoreFilter<Path> = withContext(Dispatchers.IO) {
    // With no roots or names, skip listing and return a filter with no config files.
    if (roots.isEmpty() || configFilenames.isEmpty()) {
        return@withContext DotIgnoreFilter(fs, emptySet())
    }

    // Lists only direct children of each root, not subdirectories.
    val files = roots.flatMap { fs.list(it) }
    // The cheap name check runs first, so isFile is queried only for matching names; toSet drops
    // duplicates.
    val configFilePaths = files.filter { fs.name(it) in configFilenames && fs.isFile(it) }.toSet()

    DotIgnoreFilter(fs, configFilePaths)
}
