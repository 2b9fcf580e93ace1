package ai.grazie.code.insight.psi.fleet

import fleet.com.jetbrains.lang.syntax.SyntaxNode

/** Gives the syntax tree of a file; null when no parser reads its language. */
interface SyntaxNodeProvider<Path> {
    suspend fun syntaxNode(path: Path): SyntaxNode?
}
