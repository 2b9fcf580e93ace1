/*
 * Turns file text into chunks, one for each declaration the wrapped extractor finds, using the
 * fixed extract parameters. Each chunk keeps the declaration's location and can have its lines
 * flattened into one line.
 */
package ai.grazie.code.indexing.chunk.splitter

import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorParserWrapper
import ai.grazie.code.indexing.chunk.ExtractParameters
import ai.grazie.code.indexing.model.index.MetaKey
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.flow.toList

class CodeStructureSplitter<Path>(
    private val codeDeclarationExtractor: CodeDeclarationExtractorParserWrapper<Path>,
    private val extractParameters: ExtractParameters,
) : FileSplitter<Path> {
    override val id: FileSplitterId = FileSplitterId.CODE_STRUCTURE

    override suspend fun split(content: String, removeNewLines: Boolean, path: Path): List<Chunk> {
        // The extractor's flow is fully collected before mapping, so chunks keep the order in
        // which the extractor emitted them.
        val declarations = codeDeclarationExtractor.extractFromText(content, extractParameters, path).toList()
        return declarations.map {
            val processedContent = if (removeNewLines) {
                // Each newline becomes one space, so "a\nb" gives "a b" and the text length stays
                // the same.
                it.content.split("\n").joinToString(" ")
            } else {
                it.content
            }

            // Context lines are stored only when present, joined by newlines; a declaration
            // without context gets an empty meta map.
            val metadata = if (it.context.isNotEmpty()) {
                mapOf(MetaKey.CodeBlockContext to it.context.joinToString("\n"))
            } else {
                emptyMap()
            }

            Chunk(it.location, processedContent, metadata)
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
