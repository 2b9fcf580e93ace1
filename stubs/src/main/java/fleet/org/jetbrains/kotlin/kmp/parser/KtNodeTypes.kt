// Stand-in for the Kotlin parser's node types: the element types the code indexing names (no parser of this build
// produces them; see the README's note on code indexing).
package fleet.org.jetbrains.kotlin.kmp.parser

import com.intellij.platform.syntax.SyntaxElementType

object KtNodeTypes {
  val BLOCK: SyntaxElementType = SyntaxElementType("BLOCK")
  val CLASS: SyntaxElementType = SyntaxElementType("CLASS")
  val CLASS_BODY: SyntaxElementType = SyntaxElementType("CLASS_BODY")
  val DOT_QUALIFIED_EXPRESSION: SyntaxElementType = SyntaxElementType("DOT_QUALIFIED_EXPRESSION")
  val FUN: SyntaxElementType = SyntaxElementType("FUN")
  val MODIFIER_LIST: SyntaxElementType = SyntaxElementType("MODIFIER_LIST")
  val OBJECT_DECLARATION: SyntaxElementType = SyntaxElementType("OBJECT_DECLARATION")
  val PROPERTY: SyntaxElementType = SyntaxElementType("PROPERTY")
  val PROPERTY_DELEGATE: SyntaxElementType = SyntaxElementType("PROPERTY_DELEGATE")
  val SECONDARY_CONSTRUCTOR: SyntaxElementType = SyntaxElementType("SECONDARY_CONSTRUCTOR")
}
