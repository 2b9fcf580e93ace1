package ai.grazie.code.indexing.vcs.diff

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.model.SourcePosition
import java.nio.file.Path

/** Reads `git diff` text: its files and the lines each hunk gives the new version. */
object GitDiffUtils {
    /** One file of a diff: its names before and after, and its part of the diff text. */
    class FileDiff(val oldFileName: String, val newFileName: String, val diffContent: String, val deleted: Boolean)

    /** The lines [newLine] of [newFileName] that a hunk writes. */
    class GitDiffPosition(val newFileName: String, val newLine: DiffLine)

    private val HUNK = Regex("^@@ -\\d+(?:,\\d+)? \\+(\\d+)(?:,(\\d+))? @@", RegexOption.MULTILINE)

    fun toFileDiffList(diff: String): List<FileDiff> =
        diff.split(Regex("^(?=diff --git )", RegexOption.MULTILINE)).filter { it.startsWith("diff --git ") }.mapNotNull { block ->
            val lines = block.lines()
            val (oldName, newName) = Regex("^diff --git a/(.*) b/(.*)$").find(lines.first())?.destructured ?: return@mapNotNull null
            fun header(prefix: String) = lines.firstOrNull { it.startsWith(prefix) }?.removePrefix(prefix)
            FileDiff(header("rename from ") ?: oldName, header("rename to ") ?: newName, block, header("deleted file mode") != null)
        }

    /** The hunks of every file the diff leaves in place. */
    fun toGitDiffPositions(diff: String): List<GitDiffPosition> =
        toFileDiffList(diff).filterNot { it.deleted }.flatMap { file ->
            HUNK.findAll(file.diffContent).map { hunk ->
                GitDiffPosition(file.newFileName, DiffLine(hunk.groupValues[1].toInt(), hunk.groupValues[2].ifEmpty { "1" }.toInt()))
            }
        }

    /** The text range of [line] (1-based lines) in the project's file [fileName]. */
    suspend fun getSourcePosition(
        projectDir: Path,
        fileSystemProvider: EmbFileSystemProvider<Path>,
        documentProvider: EmbDocumentProvider<Path, Path>,
        fileName: String,
        line: DiffLine,
    ): SourcePosition {
        val path = projectDir.resolve(fileName)
        val text = documentProvider.charsByPath(path)
        fun lineStart(number: Int): Int {
            var offset = 0
            repeat(number - 1) { offset = text.indexOf('\n', offset).let { if (it < 0) text.length else it + 1 } }
            return offset
        }
        val start = lineStart(line.lineStart)
        val end = maxOf(start, lineStart(line.lineStart + line.lineCount).let { if (it > start && text[it - 1] == '\n') it - 1 else it })
        return SourcePosition(fileSystemProvider.normalizedRelativePath(projectDir, path).path, start.toUInt(), end.toUInt())
    }
}
