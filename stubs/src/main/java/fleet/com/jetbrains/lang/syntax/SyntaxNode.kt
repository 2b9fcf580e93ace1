// Stand-in for the language parsers' syntax tree node: its type, its range in the text and its children.
package fleet.com.jetbrains.lang.syntax

import fleet.com.intellij.psi.tree.IElementType

class SyntaxNode(
  val type: IElementType,
  val startOffset: Int,
  val endOffset: Int,
  val children: List<SyntaxNode> = emptyList(),
) {
  override fun toString(): String = "$type[$startOffset, $endOffset)"
}

/** The first direct child for which [predicate] holds. */
fun SyntaxNode.findFirstChild(predicate: (SyntaxNode) -> Boolean): SyntaxNode? = children.firstOrNull(predicate)

/** The first direct child of [type]. */
fun SyntaxNode.findFirstChild(type: IElementType): SyntaxNode? = children.firstOrNull { it.type == type }
