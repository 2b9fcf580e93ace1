/*
 * Builds an EnterpriseVmOptionsManager for Koin by wrapping the VmOptionsManager found in the
 * scope; call parameters are ignored, so each resolution depends only on the scope's contents.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal typealias EnterpriseVmOptionsManagerSingle = (Scope, ParametersHolder) -> EnterpriseVmOptionsManager

/** Koin definition resolving the manager's dependencies from the scope. */
internal val enterpriseVmOptionsManagerSingle: EnterpriseVmOptionsManagerSingle = { scope, _ ->
  EnterpriseVmOptionsManager(scope.get<VmOptionsManager>())
}
