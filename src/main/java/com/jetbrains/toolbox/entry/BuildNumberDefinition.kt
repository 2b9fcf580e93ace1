/*
 * Supplies the build number to Koin definitions, ignoring the scope and parameters and always
 * returning Build.buildNumber.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val BuildNumberDefinition: Scope.(ParametersHolder) -> BuildNumber = { Build.buildNumber }
