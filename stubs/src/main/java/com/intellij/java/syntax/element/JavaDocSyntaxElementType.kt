// Stand-in for the Java doc-comment parser's node types: the element types the code indexing names (no parser of this build
// produces them; see the README's note on code indexing).
package com.intellij.java.syntax.element

import com.intellij.platform.syntax.SyntaxElementType

object JavaDocSyntaxElementType {
  val DOC_COMMENT: SyntaxElementType = SyntaxElementType("DOC_COMMENT")
}
