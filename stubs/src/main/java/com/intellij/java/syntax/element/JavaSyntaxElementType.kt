// Stand-in for the Java parser's node types: the element types the code indexing names (no parser of this build
// produces them; see the README's note on code indexing).
package com.intellij.java.syntax.element

import com.intellij.platform.syntax.SyntaxElementType

object JavaSyntaxElementType {
  val ANNOTATION_METHOD: SyntaxElementType = SyntaxElementType("ANNOTATION_METHOD")
  val BLOCK_STATEMENT: SyntaxElementType = SyntaxElementType("BLOCK_STATEMENT")
  val CLASS: SyntaxElementType = SyntaxElementType("CLASS")
  val CODE_BLOCK: SyntaxElementType = SyntaxElementType("CODE_BLOCK")
  val METHOD: SyntaxElementType = SyntaxElementType("METHOD")
  val MODIFIER_LIST: SyntaxElementType = SyntaxElementType("MODIFIER_LIST")
  val PACKAGE_STATEMENT: SyntaxElementType = SyntaxElementType("PACKAGE_STATEMENT")
}
