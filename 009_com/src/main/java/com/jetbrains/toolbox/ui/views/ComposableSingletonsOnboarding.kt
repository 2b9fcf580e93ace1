/*
 * Holds four Compose lambda instances, each built once when the object initializes from the
 * matching `$1` to `$4` block and typed as a function of a receiver scope, the Composer and an
 * Int. Callers read them either through the public fields or through the internal getters.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.jetbrains.toolbox.ui.components.WizardScope
import org.jetbrains.crystal.layout.HorizontalZebraScope
import org.jetbrains.crystal.layout.VerticalZebraScope

// Shared composable lambda instances used by the onboarding views.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$OnboardingKt` {
    /**
     * The first argument is the key handed to composableLambdaInstance and false is its tracked
     * flag; the cast checks only the erased Function3 type, hence the UNCHECKED_CAST suppression.
     */
    @JvmField
    var lambda_1: Function3<WizardScope, Composer, Int, Unit> =
        composableLambdaInstance(718465397, false, `ComposableSingletons$OnboardingKt$1`.INSTANCE)
            as Function3<WizardScope, Composer, Int, Unit>

    @JvmField
    var lambda_2: Function3<WizardScope, Composer, Int, Unit> =
        composableLambdaInstance(-928897545, false, `ComposableSingletons$OnboardingKt$2`.INSTANCE)
            as Function3<WizardScope, Composer, Int, Unit>

    /**
     * Lambdas 3 and 4 differ from 1 and 2 in receiver type, VerticalZebraScope and
     * HorizontalZebraScope instead of WizardScope, which decides where each can be passed.
     */
    @JvmField
    var lambda_3: Function3<VerticalZebraScope, Composer, Int, Unit> =
        composableLambdaInstance(-277161344, false, `ComposableSingletons$OnboardingKt$3`.INSTANCE)
            as Function3<VerticalZebraScope, Composer, Int, Unit>

    @JvmField
    var lambda_4: Function3<HorizontalZebraScope, Composer, Int, Unit> =
        composableLambdaInstance(444816432, false, `ComposableSingletons$OnboardingKt$4`.INSTANCE)
            as Function3<HorizontalZebraScope, Composer, Int, Unit>

    /**
     * The getters read the mutable field at call time, so a reassigned field is what later callers
     * receive.
     */
    internal fun getLambda_1(): Function3<WizardScope, Composer, Int, Unit> = lambda_1

    internal fun getLambda_2(): Function3<WizardScope, Composer, Int, Unit> = lambda_2

    internal fun getLambda_3(): Function3<VerticalZebraScope, Composer, Int, Unit> = lambda_3

    internal fun getLambda_4(): Function3<HorizontalZebraScope, Composer, Int, Unit> = lambda_4
}
