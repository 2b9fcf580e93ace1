package com.jetbrains.toolbox.platform.plugins

/**
 * Declaration of which plugins must be prevented.
 *
 * Policies can be built from [PluginPreventer] entities (see [toPolicy]) and
 * combined with each other.
 *
 * For now it covers plugin kinds and the third-party signal.
 */
sealed interface PluginPreventionPolicy {
  /**
   * Prevents plugins matching any of [selectors].
   *
   * Use [matching] to get [None] instead of a policy with no selectors.
   */
  data class Matching(val selectors: Set<PluginSelector>): PluginPreventionPolicy

  /** An all-encompassing "prevent everything" policy. */
  data object All: PluginPreventionPolicy

  /** The "prevents nothing" policy: a safe identity element for aggregation. */
  data object None: PluginPreventionPolicy

  /**
   * Normalising an empty selector set to None keeps equal-meaning policies equal, so plus can pass
   * None through and equality-based change detection sees no false difference.
   */
  companion object {
    /**
     * Returns a [PluginPreventionPolicy] preventing plugins matching any of
     * [selectors]. An empty set yields [None] instead of [Matching], since
     * an empty set of selectors prevents nothing.
     */
    fun matching(selectors: Set<PluginSelector>): PluginPreventionPolicy =
      if (selectors.isEmpty()) PluginPreventionPolicy.None
      else PluginPreventionPolicy.Matching(selectors)
  }
}
