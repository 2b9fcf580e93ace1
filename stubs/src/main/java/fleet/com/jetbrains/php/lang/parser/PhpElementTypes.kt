// Stand-in for the PHP parser's node types: the element types the code indexing names (no parser of this build
// produces them; see the README's note on code indexing).
package fleet.com.jetbrains.php.lang.parser

import fleet.com.intellij.psi.tree.IElementType

object PhpElementTypes {
  val ASSIGNMENT_EXPRESSION: IElementType = IElementType("ASSIGNMENT_EXPRESSION")
  val ATTRIBUTES_LIST: IElementType = IElementType("ATTRIBUTES_LIST")
  val CLASS: IElementType = IElementType("CLASS")
  val CLASS_FIELD: IElementType = IElementType("CLASS_FIELD")
  val CLASS_METHOD: IElementType = IElementType("CLASS_METHOD")
  val CODE_FRAGMENT: IElementType = IElementType("CODE_FRAGMENT")
  val FUNCTION: IElementType = IElementType("FUNCTION")
  val GROUP_STATEMENT: IElementType = IElementType("GROUP_STATEMENT")
  val MODIFIER_LIST: IElementType = IElementType("MODIFIER_LIST")
  val NAMESPACE: IElementType = IElementType("NAMESPACE")
  val NON_LAZY_GROUP_STATEMENT: IElementType = IElementType("NON_LAZY_GROUP_STATEMENT")
  val RETURN: IElementType = IElementType("RETURN")
  val VARIABLE: IElementType = IElementType("VARIABLE")
}
