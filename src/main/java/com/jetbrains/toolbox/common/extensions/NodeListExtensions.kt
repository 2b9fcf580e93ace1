package com.jetbrains.toolbox.common.extensions

import org.w3c.dom.Node
import org.w3c.dom.NodeList

object NodeListExtensions {
  /**
   * The list's nodes in document order, read once when called.
   */
  fun NodeList.toIterable(): Iterable<Node> = (0 until length).map { item(it) }
}
