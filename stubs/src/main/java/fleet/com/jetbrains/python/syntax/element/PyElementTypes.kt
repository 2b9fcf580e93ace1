// Stand-in for the Python parser's node types: the element types the code indexing names (no parser of this build
// produces them; see the README's note on code indexing).
package fleet.com.jetbrains.python.syntax.element

import com.intellij.platform.syntax.SyntaxElementType

object PyElementTypes {
  val CLASS_DECLARATION: SyntaxElementType = SyntaxElementType("CLASS_DECLARATION")
  val FUNCTION_DECLARATION: SyntaxElementType = SyntaxElementType("FUNCTION_DECLARATION")
  val STATEMENT_LIST: SyntaxElementType = SyntaxElementType("STATEMENT_LIST")
}
