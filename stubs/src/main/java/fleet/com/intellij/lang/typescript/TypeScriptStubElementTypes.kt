// Stand-in for the TypeScript parser's node types: the element types the code indexing names (no parser of this build
// produces them; see the README's note on code indexing).
package fleet.com.intellij.lang.typescript

import fleet.com.intellij.psi.tree.IElementType

object TypeScriptStubElementTypes {
  val TYPESCRIPT_FIELD: IElementType = IElementType("TYPESCRIPT_FIELD")
  val TYPESCRIPT_PARAMETER: IElementType = IElementType("TYPESCRIPT_PARAMETER")
}
