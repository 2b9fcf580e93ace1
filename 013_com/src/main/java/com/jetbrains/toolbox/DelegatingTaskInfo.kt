/*
 * Adapts a ConfigWrapper to ItemSource. Its size comes from the wrapper's timeout, and its items
 * are read from the wrapper's rootNode through FileVerifier.
 */
package com.jetbrains.toolbox

class DelegatingTaskInfo internal constructor(private val delegate: ConfigWrapper): ItemSource {
  override val size get () = delegate.timeout
  override val items get() = FileVerifier.readEntries(delegate.rootNode)
}
