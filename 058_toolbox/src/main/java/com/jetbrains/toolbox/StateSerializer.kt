/*
 * Writes an account's name, id, path and channel into a node, along with its last-used time in
 * epoch milliseconds, the repository forms of its roots and, when present, its encoded signature.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class StateSerializer(private val account: Account) : (fR) -> Unit {

  override fun invoke(node: fR) {
    val names = keys
    val n = ProductDescriptor.getCachedInts()
    node.a(names[4], account.name)
    node.a(names[5], account.id)
    node.a(names[2], account.path)
    node.a(names[6], account.channel)
    node.a(names[1], account.lastUsed.toEpochMilli())
    // without cached ints only the first root is written
    val roots = if (n == null) account.roots.take(1) else account.roots
    node.c(names[7], JsonHelper.createArray(roots.map {p: Path -> p.toRepository()}))
    val ents = account.signature
    // An empty signature writes no entry at all.
    if (ents.length > 0) {
      node.a(names[0], EncodedValueCache.cacheEncoded(ents))
    }
  }

  companion object {
    private val keys = arrayOf("", "", "", "", "", "", "", "")
  }
}
