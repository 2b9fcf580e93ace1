package ai.grazie.code.insight.psi

import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.lang.syntax.SyntaxNode

/** Whether this node's element type is one of [types]. */
fun SyntaxNode.elementTypeIn(types: TokenSet): Boolean = type in types
