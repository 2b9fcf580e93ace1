package com.jetbrains.toolbox.intellij.vmoptions

import okio.Path

/**
 * Reads and edits .vmoptions files; edits of one file run one after another.
 */
interface VmOptionsManager {
  /**
   * The options of the file at [path]; a missing or unreadable file gives no options.
   */
  suspend fun createProvider(path: Path): VmOptionsProvider

  /**
   * Reads the file, applies [block], checks the result against [validationRules] and writes it
   * back; returns the options as written.
   */
  suspend fun edit(path: Path, validationRules: ValidationRules? = null, block: VmOptionsEditor.() -> Unit): VmOptionsProvider

  /**
   * [defaultXmx] is the lowest -Xmx kept; options starting with one of
   * [incompatibleVmOptionPrefixes] are dropped.
   */
  data class ValidationRules(
    val defaultXmx: VmOption.Xmx?,
    val incompatibleVmOptionPrefixes: List<String> = emptyList(),
  )
}
