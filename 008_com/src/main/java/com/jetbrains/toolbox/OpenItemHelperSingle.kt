/*
 * Supplies Koin with a new OpenItemHelperImpl, which takes no dependencies; the scope and
 * parameters are unused.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.projects.local.helper.OpenItemHelperImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class OpenItemHelperSingle : Function2<Scope, ParametersHolder, Any?> {
    override fun invoke(p1: Scope, p2: ParametersHolder): Any? {
        val result = OpenItemHelperImpl(

        )
        return result
    }
}
