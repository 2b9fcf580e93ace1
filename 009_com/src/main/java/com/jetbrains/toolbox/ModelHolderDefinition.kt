/*
 * Assembles a ModelHolder for Koin from six scope lookups: local and remote application sources,
 * channel settings, the model builder, the application filter and a CoroutineContext.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelBuilder
import com.jetbrains.toolbox.datamodel.ModelHolder
import kotlin.coroutines.CoroutineContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class ModelHolderDefinition : Function2<Scope, ParametersHolder, ModelHolder> {
    override fun invoke(p1: Scope, p2: ParametersHolder): ModelHolder {
        // The CoroutineContext is whatever the scope registers for that type.
        return ModelHolder(
            p1.get<LocalApplications>(),
            p1.get<RemoteApplicationsAccess>(),
            p1.get<ChannelSettingsManager>(),
            p1.get<ApplicationManagerModelBuilder>(),
            p1.get<ApplicationFilter>(),
            p1.get<CoroutineContext>(),
        )
    }
}
