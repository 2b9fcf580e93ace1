// Stand-in for the language parsers' set of element types.
package fleet.com.intellij.psi.tree

class TokenSet private constructor(private val set: Set<IElementType>) {
  /** The types in this set, in the order they were given. */
  val types: Array<IElementType>
    get() = set.toTypedArray()

  operator fun contains(type: IElementType?): Boolean = type != null && type in set

  operator fun plus(other: Iterable<IElementType>): TokenSet = TokenSet(set + other)

  operator fun plus(other: TokenSet): TokenSet = TokenSet(set + other.set)

  override fun toString(): String = set.joinToString(prefix = "TokenSet[", postfix = "]")

  companion object {
    val EMPTY: TokenSet = TokenSet(emptySet())

    fun create(vararg types: IElementType?): TokenSet = TokenSet(types.filterNotNullTo(linkedSetOf()))
  }
}
