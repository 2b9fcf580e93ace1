/*
 * Holds two composable lambda singletons that are created once, when the object is initialized,
 * and cast to the function types they are exposed as.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsMain {
    /**
     * This lambda takes a RowScope receiver plus the Composer and Int arguments, while lambda_2
     * takes only the latter two.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(187623470, false, ComposableSingletonsMain1) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1054603577, false, ComposableSingletonsMain2) as Function2<Composer, Int, Unit>
}
