// Stand-in for the PHP doc-comment parser's node types: the element types the code indexing names (no parser of this build
// produces them; see the README's note on code indexing).
package fleet.com.jetbrains.php.lang.documentation.phpdoc.parser

import fleet.com.intellij.psi.tree.IElementType

object PhpDocStubElementTypes {
  val DOC_COMMENT: IElementType = IElementType("DOC_COMMENT")
}
