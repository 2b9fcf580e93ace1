/*
 * Splits a parsed syntax tree into text chunks of bounded character length and turns each chunk
 * into a Declaration with an offset range, normalised text and, optionally, the headers of its
 * enclosing declarations. In extract, flattenNodeTree first turns the tree into a flat list of
 * slices in document order, replacing any node larger than the limit with its children.
 * buildChunks then groups consecutive slices in a ChunkBuffer and flushes it when the size limit
 * is passed or when a suffix token ends a declaration. Trailing prefix or blank slices are carried
 * over into the next chunk. Oversized leaves are cut by splitOversizedLeaf, chunks without
 * meaningful text are dropped, and joinNodeUnion builds the result. Subclasses supply the token
 * sets and can override the header and string hooks.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.EmbLanguage
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * Base class for implementing configuration of [CodeDeclarationExtractor].
 * Provides a number of helper functions to facilitate the process of extracting code declarations from the syntax tree.
 * See docs for [CodeDeclarationExtractor] contract.
 *
 * @param languageProvider content language provider
 * @property chunkLengthLimit upper bound for code chunk length measured as number of characters
 * @property languages set of languages supported by the concrete implementation
 * @property anchorDeclarationTokens syntax tokens of parent declarations (e.g., class with all of its method bodies included)
 * @property statementListTokens syntax tokens defining a list of meaningful statements (e.g., a block of code inside a method)
 * @property anchorKeywordsTokens syntax tokens of type and method definition keywords (e.g., "class", "def")
 * @property junkTokens tokens of comments, docstrings, etc., that should be ignored when forming declarations
 * @property atomicDeclarationTokens syntax tokens of simple declarations (decorators, top-level variables) which are never split further
 */
public abstract class CodeDeclarationExtractorBase<Path, BaseSyntaxElement>(
    private val languageProvider: EmbLanguageProvider<Path>,
) : CodeDeclarationExtractor<Path> {
    /**
     * Used as the limit whenever ExtractParameters.maxBlockSize is -1.
     */
    public abstract val chunkLengthLimit: Int
    public abstract val languages: Set<EmbLanguage>
    public abstract val anchorDeclarationTokens: Set<BaseSyntaxElement>
    public abstract val statementListTokens: Set<BaseSyntaxElement>

    protected open val anchorKeywordsTokens: Set<BaseSyntaxElement> = setOf()

    protected open val atomicDeclarationTokens: Set<BaseSyntaxElement> = setOf()

    protected open val junkTokens: Set<BaseSyntaxElement> = setOf()

    /**
     * Slices of these types stay at the end of the buffer on a flush and start the next chunk, so
     * an item such as a decorator travels with the declaration that follows it.
     */
    protected open val declarationPrefixTokens: Set<BaseSyntaxElement> = setOf()

    /**
     * A slice of one of these types closes the current chunk right after it is added, and it is
     * never carried into the next chunk.
     */
    protected open val declarationSuffixTokens: Set<BaseSyntaxElement> = setOf()

    protected open fun postProcessHeaderTokens(node: EmbSyntaxNode, tokens: List<EmbSyntaxNode>): List<EmbSyntaxNode> = tokens

    /**
     * Collapses every whitespace run to a single space and trims the ends, e.g. "class  A(\n  B)"
     * becomes "class A( B)".
     */
    protected open fun postProcessHeaderString(node: EmbSyntaxNode, header: String): String =
        header.replace("""\s+""".toRegex(), " ").trim()

    /**
     * Lines that hold only whitespace become empty and all line breaks are kept, e.g. "a\n   \nb"
     * becomes "a\n\nb".
     */
    public open fun postProcessDeclarationString(declarationStr: String): String = declarationStr
        .split("\n")
        .joinToString("\n") { line -> if (line.isBlank()) {""} else {line} }

    /**
     * The header is made of the node's children up to, but not including, the first statement-list
     * child. It is null for nodes that are not anchors, and also when no child comes before the
     * body, because takeIf turns an empty list into null.
     */
    protected open fun headerTokensFor(node: EmbSyntaxNode): List<EmbSyntaxNode>? {
        return if (isIn(node.type, anchorDeclarationTokens)) {
            node.children().takeWhile { !isIn(it.type, statementListTokens) }.toList().takeIf(List<EmbSyntaxNode>::isNotEmpty)
        } else {
            null
        }
    }

    override suspend fun supports(path: Path): Boolean = languageProvider.language(path) in languages

    /**
     * Walks from the node, or from its parent when skipCurrent is set, up to the root. It collects
     * the non-blank header of each anchor that is not also a statement list. Reversing the list
     * puts the outermost scope first, e.g. a method inside a class yields the class header
     * followed by the method header.
     */
    protected open fun getNodeContext(node: EmbSyntaxNode, skipCurrent: Boolean): List<String> {
        val scopes = mutableListOf<String>()
        var current: EmbSyntaxNode? = if (skipCurrent) node.parent() else node
        while (current != null) {
            if (isIn(current.type, anchorDeclarationTokens) && !isIn(current.type, statementListTokens)) {
                val headerTokens = headerTokensFor(current)?.let { postProcessHeaderTokens(current, it) }
                val headerText = headerTokens
                    ?.joinToString("") { it.text.toString() }
                    ?.let { postProcessHeaderString(current, it) } ?: ""
                if (headerText.isNotBlank()) {
                    scopes += headerText.trim()
                }
            }
            current = current.parent()
        }
        return scopes.reversed()
    }

    override suspend fun extract(tree: EmbSyntaxNode, params: ExtractParameters, path: Path): Flow<Declaration> {
        val limit = if (params.maxBlockSize != -1) params.maxBlockSize else chunkLengthLimit
        val nodes = flattenNodeTree(tree, limit, path)
        // A chunk is kept only if at least one of its non-junk slices has non-blank text.
        val junkFilter: (Sequence<EmbSyntaxNode>) -> Boolean = { nodes: Sequence<EmbSyntaxNode> ->
            nodes
                .filter { node -> !isIn(node.type, junkTokens) }
                .any { node -> getTextAsStr(node).isNotBlank() }
        }
        return buildChunks(nodes, params, path)
            .filter{ seq: List<SyntaxNodeSlice<Path>> -> junkFilter(seq.asSequence()) }
            .map { joinNodeUnion(it, params.addContext) }
    }

    protected fun joinNodeUnion(nodeUnion: List<SyntaxNodeSlice<Path>>, addContext: Boolean): Declaration {
        // Leading and trailing blank slices are trimmed so that the offset range and the text both
        // begin and end at real content.
        var filteredUnion = nodeUnion.dropWhile { t: SyntaxNodeSlice<Path> -> getTextAsStr(t).isBlank() }
        filteredUnion = filteredUnion.dropLastWhile { t: SyntaxNodeSlice<Path> -> getTextAsStr(t).isBlank() }
        // The shallowest slice is the anchor for the context lookup.
        var topLevelNode: EmbSyntaxNode = filteredUnion.minBy { it.depth }
        val topLevelParent = topLevelNode.parent()
        // If the parent's text starts with this node's text, the node opens its parent. For
        // example, a keyword at the start of a class lifts the context anchor to the class node
        // itself.
        if (topLevelParent != null && getTextAsStr(topLevelParent).startsWith(getTextAsStr(topLevelNode))) {
            topLevelNode = topLevelParent
        }
        val unionString = filteredUnion.joinToString("") { t: SyntaxNodeSlice<Path> -> getTextAsStr(t) }
        // Half-open range from the first slice's start to the last slice's end. When the anchor is
        // itself a declaration, its own header is skipped in the context because the chunk text
        // already contains it.
        return Declaration(
            filteredUnion.first().startOffset.toUInt()..<filteredUnion.last().endOffset.toUInt(),
            postProcessDeclarationString(unionString),
            if (addContext) getNodeContext(topLevelNode, isIn(topLevelNode.type, anchorDeclarationTokens)) else listOf()
        )
    }

    @Suppress("LocalVariableName")
    protected fun flattenNodeTree(node: EmbSyntaxNode, maxBlockSize: Int, contentPath: Path, initialDepth: Int = 0): List<SyntaxNodeSlice<Path>> {
        val nodes = mutableListOf<SyntaxNodeSlice<Path>>()
        val stack = ArrayDeque<Pair<Int, EmbSyntaxNode>>().apply { addLast(initialDepth to node) }

        while (stack.isNotEmpty()) {
            val (depth, currentNode) = stack.removeLast()
            // Atomic nodes are emitted whole whatever their size.
            if (isIn(currentNode.type, atomicDeclarationTokens)) {
                nodes.add(SyntaxNodeSlice(currentNode, contentPath, depth))
                continue
            }

            val MAX_DEPTH = 10000
            // check throws IllegalStateException when nesting goes past 10000 levels.
            check(depth <= MAX_DEPTH) { "Infinite loop detected in SyntaxNodeSlice depth calculation for $contentPath" }

            val nodeContentSize = currentNode.endOffset - currentNode.startOffset

            // Nodes larger than a positive maxBlockSize are replaced by their children, if they have any
            val splitCurrentNode = maxBlockSize in 1..<nodeContentSize && currentNode.children().any()

            if (splitCurrentNode) {
                stack.addAll(currentNode.children().map { child -> depth + 1 to child }.toList().reversed())
            } else {
                val slicedNode = SyntaxNodeSlice(currentNode, contentPath, depth)
                nodes.add(slicedNode)
            }
        }

        return nodes.toList()
    }

    /**
     * Delegates every EmbSyntaxNode member to node but overrides text and offsets, so a piece of a
     * leaf can stand in for it. depth is the tree depth given by flattenNodeTree.
     */
    public data class SyntaxNodeSlice<Path>(
        val node: EmbSyntaxNode,
        private val path: Path,
        val depth: Int,
        override val text: CharSequence = node.text,
        override val startOffset: Long = node.startOffset,
        override val endOffset: Long = node.endOffset,
    ) : EmbSyntaxNode by node {
        val contentSize: Long
            get() = endOffset - startOffset
    }

    /**
     * A slice is carried into the next chunk if it is a prefix token or blank text, but never if
     * it is a suffix token.
     */
    internal fun shouldPrependTo(targetNode: SyntaxNodeSlice<Path>): Boolean {
        return !isIn(targetNode.type, declarationSuffixTokens) &&
                (isIn(targetNode.type, declarationPrefixTokens) || getTextAsStr(targetNode).isBlank())
    }

    /**
     * Accumulates consecutive slices along with their total character size and the smallest depth
     * among meaningful slices.
     */
    private class ChunkBuffer<Path> (
        private val carryPredicate: (SyntaxNodeSlice<Path>) -> Boolean,
        private val meaningfulContentPredicate: (SyntaxNodeSlice<Path>) -> Boolean
    ) {
        private val items = mutableListOf<SyntaxNodeSlice<Path>>()
        var totalSize: Long = 0
            private set
        var minDepth: Int = Int.MAX_VALUE
            private set

        val isEmpty: Boolean get() = items.isEmpty()

        fun toList(): List<SyntaxNodeSlice<Path>> = items.toList()

        fun hasMeaningfulContent(): Boolean = items.any(meaningfulContentPredicate)

        fun add(item: SyntaxNodeSlice<Path>) {
            items.add(item)
            totalSize += item.contentSize
            // Only meaningful slices affect minDepth.
            if (meaningfulContentPredicate(item)) minDepth = minOf(minDepth, item.depth)
        }

        fun clear() {
            items.clear()
            totalSize = 0
            minDepth = Int.MAX_VALUE
        }

        fun resetWith(item: SyntaxNodeSlice<Path>) {
            clear()
            add(item)
        }

        /**
         * Returns the trailing run of carry slices, which is the part that moves on to the next
         * chunk.
         */
        fun carryToPrepend(): List<SyntaxNodeSlice<Path>> =
            items.takeLastWhile(carryPredicate)

        fun headWithoutCarry(): List<SyntaxNodeSlice<Path>> =
            items.dropLastWhile(carryPredicate)

        /**
         * After a flush only the trailing carry stays, and the size and depth are recomputed from
         * it.
         */
        fun keepOnlyCarry() {
            val carry = carryToPrepend()
            clear()
            items.addAll(carry)
            recomputeStats()
        }

        // Recompute stats for kept-only-carry content
        private fun recomputeStats() {
            totalSize = items.sumOf { it.contentSize }
            minDepth = items.filter(meaningfulContentPredicate).minOfOrNull { it.depth } ?: Int.MAX_VALUE
        }
    }

    protected fun buildChunks(
        currentNodes: List<SyntaxNodeSlice<Path>>,
        params: ExtractParameters,
        path: Path
    ): Flow<List<SyntaxNodeSlice<Path>>> = flow {
        val blockLimit = if (params.maxBlockSize != -1) params.maxBlockSize else chunkLengthLimit
        // Emits the buffer minus its trailing carry only if that head holds a meaningful slice
        // and, unless allowEmpty is set, its joined text is non-blank. The buffer is cut down to
        // the carry whether or not anything was emitted.
        suspend fun flushAndReset(
            buffer: ChunkBuffer<Path>,
            addContext: Boolean,
            onEmit: suspend (List<SyntaxNodeSlice<Path>>) -> Unit
        ) {
            val head = buffer.headWithoutCarry()
            val isValid = buffer.hasMeaningfulContent() && head.any(::isMeaningful) &&
                    (params.allowEmpty || joinNodeUnion(head, addContext).content.isNotBlank())
            if (isValid) onEmit(head)
            buffer.keepOnlyCarry()
        }

        var buffer = ChunkBuffer<Path>(::shouldPrependTo, ::isMeaningful)
        suspend fun df(nodeSlice: SyntaxNodeSlice<Path>) {
            buffer.add(nodeSlice)
            // The check runs after adding, so an emitted chunk can pass the limit by its last
            // slice. For example, with a limit of 100, a buffer of 90 plus a 30-character slice
            // flushes 120 characters.
            if (buffer.totalSize > blockLimit) {
                flushAndReset(buffer, params.addContext, ::emit)
            }
        }
        suspend fun scan(node: SyntaxNodeSlice<Path>) {
            val candidate = StringBuilder(node.text)
            // An oversized slice is flattened again at half the limit, and each resulting leaf is
            // cut into line-based parts, before being fed into the buffer one piece at a time.
            if (candidate.length > blockLimit) {
                var previousPart: SyntaxNodeSlice<Path>? = null
                flattenNodeTree(node, maxBlockSize = blockLimit / 2, path)
                    .asFlow()
                    .flatMapConcat { splitOversizedLeaf(it, maxBlockSize = blockLimit / 2, path) }
                    .collect {
                        // corner case when previous node was split to _exactly_ params.maxBlockSize,
                        // but content of new tiny node added to it exceeds the limit
                        val previous = previousPart
                        // Flushes before adding the new piece, so the piece starts a fresh chunk.
                        if (previous != null && previous.contentSize + it.contentSize > blockLimit) {
                            flushAndReset(buffer, params.addContext, ::emit)
                        }
                        df(it)
                        previousPart = it
                    }
            } else {
                df(node)
            }
        }

        for (node in currentNodes) {
            val nodeType = node.type

            when {
                isIn(nodeType, declarationPrefixTokens) -> {
                    // Flushes before a prefix only when the buffer already has meaningful content
                    // and adding the prefix would pass the limit, so the prefix opens the next
                    // chunk instead of ending the current one.
                    if (buffer.hasMeaningfulContent() && buffer.totalSize + node.contentSize > blockLimit) {
                        // if previous declaration is not finished, then we only need to keep the carry (prefix)
                        // for the current chunk
                        flushAndReset(buffer, params.addContext, ::emit)
                    }
                    scan(node)
                }
                isIn(nodeType, declarationSuffixTokens) -> {
                    // The suffix is added first, so it stays in the chunk it closes.
                    scan(node)
                    flushAndReset(buffer, params.addContext, ::emit)
                }
                else -> scan(node)
            }
        }

        // Emits whatever remains at the end, with the same validity rule as flushAndReset.
        if (buffer.hasMeaningfulContent()) {
            val head = buffer.headWithoutCarry()
            val isValid =
                buffer.hasMeaningfulContent() && head.any(::isMeaningful) &&
                    (params.allowEmpty || joinNodeUnion(head, params.addContext).content.isNotBlank())
            if (isValid) emit(head)
        }
    }

    /**
     * Junk types such as comments never count as meaningful, even when their text is not blank.
     */
    private fun isMeaningful(node: SyntaxNodeSlice<Path>) = getTextAsStr(node).isNotBlank() && !isIn(node.type, junkTokens)

    protected open fun splitOversizedLeaf(node: SyntaxNodeSlice<Path>, maxBlockSize: Int, path: Path): Flow<SyntaxNodeSlice<Path>> = flow {
        val text = getTextAsStr(node)
        val size = node.contentSize
        val parts = if (maxBlockSize in 1..<size) {
            // For example, a size of 500 with maxBlockSize 100 allows 500 / 50 = 10 breaks.
            val numAdditionalBreaks = size / (maxBlockSize / 2) // strings can be split by breakable spaces only
            text.lines().flatMap { line -> line.breakableSpaceSplit(maxLength = maxBlockSize, maxIterations = numAdditionalBreaks) }.toList()
        } else {
            // Text that fits the limit, or a limit of 0 or less, yields a single part.
            listOf(text)
        }
        var tailWhitespaceLength = 0
        var offset = 0
        parts.forEach { line ->
            emit(
                SyntaxNodeSlice(
                    node = node,
                    path = path,
                    depth = node.depth,
                    startOffset = node.startOffset + offset,
                    endOffset = node.startOffset + offset + line.length,
                    text = line
                )
            )
            // Each part starts at the node's start plus the lengths of all earlier parts, plus the
            // trailing-whitespace count of the part before the previous one.
            offset += line.length + tailWhitespaceLength
            tailWhitespaceLength = getWhitespaceOffsets(line).second
        }
    }

    /**
     * Counts leading and trailing whitespace characters, e.g. "  ab " gives (2, 1), and "   "
     * gives (3, 3).
     */
    internal fun getWhitespaceOffsets(text: String): Pair<Int, Int> {
        val left = text.takeWhile { it.isWhitespace() }.length
        val right = text.takeLastWhile { it.isWhitespace() }.length
        return left to right
    }
}
