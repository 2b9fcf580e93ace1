// Stand-in for the C# parser's node types: the element types the code indexing names (no parser of this build
// produces them; see the README's note on code indexing).
package fleet.com.jetbrains.csharp.parser

import fleet.com.intellij.psi.tree.IElementType

object CsNode {
  val ATTRIBUTE_DECLARATION: IElementType = IElementType("ATTRIBUTE_DECLARATION")
  val BLOCK_LIST: IElementType = IElementType("BLOCK_LIST")
  val CLASS_DECLARATION: IElementType = IElementType("CLASS_DECLARATION")
  val CTOR_DECLARATION: IElementType = IElementType("CTOR_DECLARATION")
  val DELEGATE_DECLARATION: IElementType = IElementType("DELEGATE_DECLARATION")
  val ENUM_DECLARATION: IElementType = IElementType("ENUM_DECLARATION")
  val METHOD_DECLARATION: IElementType = IElementType("METHOD_DECLARATION")
  val NAMESPACE_BLOCK_DECLARATION: IElementType = IElementType("NAMESPACE_BLOCK_DECLARATION")
  val PROPERTY_DECLARATION: IElementType = IElementType("PROPERTY_DECLARATION")
  val USING_DIRECTIVE: IElementType = IElementType("USING_DIRECTIVE")
  val VARIABLE_DEFINITION_STATEMENT: IElementType = IElementType("VARIABLE_DEFINITION_STATEMENT")
}
