// Stand-in for the platform's syntax element type (the newer parsers' token and node kinds), named
// for debugging. No parser of this build produces any (see the README's note on code indexing).
package com.intellij.platform.syntax

open class SyntaxElementType(val debugName: String) {
  override fun toString(): String = debugName
}
