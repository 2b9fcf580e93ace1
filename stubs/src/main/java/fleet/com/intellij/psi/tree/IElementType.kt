// Stand-in for the language parsers' element type: the kind of a token or tree node, named for
// debugging. No parser of this build produces any (see the README's note on code indexing).
package fleet.com.intellij.psi.tree

open class IElementType(val debugName: String) {
  override fun toString(): String = debugName
}
