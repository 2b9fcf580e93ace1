package com.jetbrains.toolbox.enterprise

/**
 * Builds the terminator that closes a running tool before an enterprise reconfiguration applies the given updates.
 */
interface EnterpriseToolTerminatorFactory {
  fun createToolTerminator(updates: EnterpriseToolUpdates): EnterpriseToolTerminator
}
