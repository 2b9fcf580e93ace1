package ai.grazie.code.files.jvm

import ai.koog.rag.base.files.DocumentProvider
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText

/**
 * Represents a platform-specific document provider for JVM environments.
 *
 * This provider normalizes line endings to '\n' to ensure consistent
 * text processing, and returns no document for paths that do not exist.
 */
public object JVMDocumentProvider : DocumentProvider<Path, Path> {

    /**
     * Missing paths yield null rather than an error.
     */
    override suspend fun document(path: Path): Path? = path.takeIf { Files.exists(it) }

    /**
     * Both CRLF and lone CR become LF, so "a\r\nb\rc" reads as "a\nb\nc".
     */
    override suspend fun text(document: Path): CharSequence =
        document.readText().replace(Regex("\r\n?"), "\n")
}
