package ai.grazie.code.indexing.chunk

/** A declaration cut from a file: where it stands (start inclusive, end exclusive), its text, and the headers of the declarations around it. */
data class Declaration(val location: UIntRange, val content: String, val context: List<String>)
