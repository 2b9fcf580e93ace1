/*
 * Koin definition that creates an IntelliJInstallStepAdjuster, filling both constructor arguments
 * from the scope, each resolved by its parameter type.
 */
package com.jetbrains.toolbox.intellij

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class InstallStepAdjusterSingle : Function2<Scope, ParametersHolder, IntelliJInstallStepAdjuster> {
    override fun invoke(scope: Scope, params: ParametersHolder): IntelliJInstallStepAdjuster = IntelliJInstallStepAdjuster(scope.get(), scope.get())
}
