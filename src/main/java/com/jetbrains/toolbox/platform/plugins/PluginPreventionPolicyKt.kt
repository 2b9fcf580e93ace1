@file:JvmName("PluginPreventionPolicyKt")

package com.jetbrains.toolbox.platform.plugins

/**
 * Combines two policies into one preventing whatever either operand prevents.
 *
 * [PluginPreventionPolicy.None] is a unit during aggregation (prevents nothing),
 * and [PluginPreventionPolicy.All] is an absorbing element: a policy that
 * prevents everything leaves no point in adding any other. Two
 * [PluginPreventionPolicy.Matching] operands are merged into the union of
 * their selectors.
 */
operator fun PluginPreventionPolicy.plus(other: PluginPreventionPolicy): PluginPreventionPolicy = when {
  // All is tested first, so it wins even when the other operand is None.
  this is PluginPreventionPolicy.All || other is PluginPreventionPolicy.All
    -> PluginPreventionPolicy.All
  this is PluginPreventionPolicy.None -> other
  other is PluginPreventionPolicy.None -> this
  // Set union drops duplicates: {ThirdParty} + {ThirdParty, ByKind(RemoteDevelopment)} gives two
  // selectors.
  this is PluginPreventionPolicy.Matching && other is PluginPreventionPolicy.Matching ->
    PluginPreventionPolicy.Matching(selectors + other.selectors)
  else -> this
}

/**
 * Whether this policy prevents a plugin of [kind], given whether the plugin
 * itself stated to be third-party.
 */
fun PluginPreventionPolicy.prevents(kind: PluginKind, thirdParty: Boolean): Boolean = when (this) {
  PluginPreventionPolicy.None -> false
  PluginPreventionPolicy.All -> true
  is PluginPreventionPolicy.Matching -> selectors.any { selector ->
    when (selector) {
      is PluginSelector.ByKind -> selector.kind == kind
      // This matches on the plugin's own third-party claim, whatever its kind.
      PluginSelector.ThirdParty -> thirdParty
    }
  }
}

/**
 * Whether this policy prevents every plugin of [kind], regardless of any
 * per-plugin attributes.
 */
fun PluginPreventionPolicy.preventsAll(kind: PluginKind): Boolean = when (this) {
  PluginPreventionPolicy.None -> false
  PluginPreventionPolicy.All -> true
  is PluginPreventionPolicy.Matching -> selectors.any { it is PluginSelector.ByKind && it.kind == kind }
}

/**
 * Whether this policy prevents a plugin for being third-party, given whether
 * the plugin itself stated to be third-party.
 */
fun PluginPreventionPolicy.preventsAsThirdParty(thirdParty: Boolean): Boolean = when (this) {
  // Under All this is true even for a plugin that is not third-party.
  PluginPreventionPolicy.None -> false
  PluginPreventionPolicy.All -> true
  is PluginPreventionPolicy.Matching -> thirdParty && selectors.any { it is PluginSelector.ThirdParty }
}

fun PluginPreventer.toPolicy(): PluginPreventionPolicy {
  val selectors = buildSet {
    if (preventsRemoteDevelopmentPlugins) {
      add(PluginSelector.ByKind(PluginKind.RemoteDevelopment))
    }
    if (preventsThirdPartyPlugins) {
      add(PluginSelector.ThirdParty)
    }
  }
  // A preventer with both flags false yields None rather than an empty Matching.
  return PluginPreventionPolicy.matching(selectors)
}

/**
 * Returns the aggregated policy of every [PluginPreventer] in the current
 * database.
 */
fun aggregatedPluginPreventionPolicy(): PluginPreventionPolicy =
  PluginPreventer.all().fold<PluginPreventer, PluginPreventionPolicy>(PluginPreventionPolicy.None) { acc, preventer ->
    acc + preventer.toPolicy()
  }
