// Stand-in for the JavaScript parser's node types: the element types the code indexing names (no parser of this build
// produces them; see the README's note on code indexing).
package fleet.com.intellij.lang.javascript

import fleet.com.intellij.psi.tree.IElementType

object JSElementTypes {
  val ARGUMENT_LIST: IElementType = IElementType("ARGUMENT_LIST")
  val ATTRIBUTE_LIST: IElementType = IElementType("ATTRIBUTE_LIST")
  val CLASS: IElementType = IElementType("CLASS")
  val FUNCTION_DECLARATION: IElementType = IElementType("FUNCTION_DECLARATION")
  val IMPORT_STATEMENT: IElementType = IElementType("IMPORT_STATEMENT")
  val PACKAGE_STATEMENT: IElementType = IElementType("PACKAGE_STATEMENT")
  val PARENTHESIZED_EXPRESSION: IElementType = IElementType("PARENTHESIZED_EXPRESSION")
  val PROPERTY: IElementType = IElementType("PROPERTY")
  val TYPESCRIPT_CLASS: IElementType = IElementType("TYPESCRIPT_CLASS")
  val TYPESCRIPT_FUNCTION: IElementType = IElementType("TYPESCRIPT_FUNCTION")
  val TYPESCRIPT_INTERFACE: IElementType = IElementType("TYPESCRIPT_INTERFACE")
  val BLOCK_STATEMENT: IElementType = IElementType("BLOCK_STATEMENT")
}
