package ai.grazie.code.indexing.model.raptor

/** Where a node of the Raptor summary tree stands: a directory, a file, or a chunk of a file (with its offsets). */
data class RaptorNodePath(val path: String, val kind: Kind, val startOffset: UInt? = null, val endOffset: UInt? = null) {
    enum class Kind { DIRECTORY, FILE, CHUNK }

    companion object {
        fun directory(path: String): RaptorNodePath = RaptorNodePath(path, Kind.DIRECTORY)

        fun file(path: String): RaptorNodePath = RaptorNodePath(path, Kind.FILE)
    }
}

/** A node of the Raptor summary tree: its place and the summary of what lies under it. */
data class RaptorNode(val path: RaptorNodePath, val summary: String) {
    companion object {
        fun directory(path: String, summary: String): RaptorNode = RaptorNode(RaptorNodePath.directory(path), summary)

        fun file(path: String, summary: String): RaptorNode = RaptorNode(RaptorNodePath.file(path), summary)

        fun chunk(path: String, startOffset: UInt, endOffset: UInt, summary: String): RaptorNode =
            RaptorNode(RaptorNodePath(path, RaptorNodePath.Kind.CHUNK, startOffset, endOffset), summary)
    }
}
