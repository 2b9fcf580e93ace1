/*
 * Keeps three prebuilt composable bodies for the tools list as static fields, each returned by a
 * getter on INSTANCE. Two take an AnimatedVisibilityScope receiver for a FadeInOut caller and draw
 * TbeWarning or ToolsLoadingMessage; they never ask the composer whether to skip, so they draw
 * each time they are invoked. The third draws NewIndicator and checks the change flags first,
 * skipping to the group end when the composer allows.
 */
package com.jetbrains.toolbox.ui.components.tools;

import androidx.compose.animation.AnimatedVisibilityScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.jetbrains.toolbox.ui.components.NewKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

// Shared instances of the constant composable lambdas used in ToolsList.kt.
public final class ComposableSingletons$ToolsListKt {
    @NotNull
    public static final ComposableSingletons$ToolsListKt INSTANCE = new ComposableSingletons$ToolsListKt();
    /**
     * The receiver is checked for null and is not read again; the body draws TbeWarning with
     * change flags 0.
     */
    @NotNull
    private static Function3<AnimatedVisibilityScope, Composer, Integer, Unit> lambda$2132377852 = (Function3) ComposableLambdaKt.composableLambdaInstance(2132377852, false, new Function3<AnimatedVisibilityScope, Composer, Integer, Unit>() {
        @Override
        public Unit invoke(AnimatedVisibilityScope $this$FadeInOut, Composer $composer, Integer $changed) {
            Intrinsics.checkNotNullParameter($this$FadeInOut, "$this$FadeInOut");
            ComposerKt.sourceInformation($composer, "C440@20875L12:ToolsList.kt#qrpxgj");
            // Tracing is opened only when a trace is in progress; with no shouldExecute check,
            // every invocation draws the warning again.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2132377852, $changed, -1, "com.jetbrains.toolbox.ui.components.tools.ComposableSingletons$ToolsListKt.lambda$2132377852.<anonymous> (ToolsList.kt:440)");
            }
            ToolsListKt.TbeWarning($composer, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return Unit.INSTANCE;
        }
    });
    /**
     * Same shape as the field above, but it draws ToolsLoadingMessage; a null receiver throws
     * before anything is drawn.
     */
    @NotNull
    private static Function3<AnimatedVisibilityScope, Composer, Integer, Unit> lambda$1997132019 = (Function3) ComposableLambdaKt.composableLambdaInstance(1997132019, false, new Function3<AnimatedVisibilityScope, Composer, Integer, Unit>() {
        @Override
        public Unit invoke(AnimatedVisibilityScope $this$FadeInOut, Composer $composer, Integer $changed) {
            Intrinsics.checkNotNullParameter($this$FadeInOut, "$this$FadeInOut");
            ComposerKt.sourceInformation($composer, "C443@20997L21:ToolsList.kt#qrpxgj");
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1997132019, $changed, -1, "com.jetbrains.toolbox.ui.components.tools.ComposableSingletons$ToolsListKt.lambda$1997132019.<anonymous> (ToolsList.kt:443)");
            }
            ToolsListKt.ToolsLoadingMessage($composer, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return Unit.INSTANCE;
        }
    });
    /**
     * Draws NewIndicator, passing null as its first argument and change flags 0.
     */
    @NotNull
    private static Function2<Composer, Integer, Unit> lambda$1221824842 = (Function2) ComposableLambdaKt.composableLambdaInstance(1221824842, false, new Function2<Composer, Integer, Unit>() {
        @Override
        public Unit invoke(Composer composer, Integer $changed) {
            ComposerKt.sourceInformation(composer, "C570@24896L14:ToolsList.kt#qrpxgj");
            // For example, $changed = 2 gives (2 & 3) != 2 as false, letting the composer skip;
            // any other value of the low two bits makes the body run.
            if (composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(1221824842, $changed, -1, "com.jetbrains.toolbox.ui.components.tools.ComposableSingletons$ToolsListKt.lambda$1221824842.<anonymous> (ToolsList.kt:570)");
                }
                NewKt.NewIndicator(null, composer, 0, 1);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
            } else {
                // Skipping keeps the indicator drawn earlier instead of removing it.
                composer.skipToGroupEnd();
            }
            return Unit.INSTANCE;
        }
    });

    /**
     * Like the others, these getters return the same static instance on each call.
     */
    @NotNull
    public final Function3<AnimatedVisibilityScope, Composer, Integer, Unit> getLambda$2132377852$ui() {
        return lambda$2132377852;
    }

    @NotNull
    public final Function3<AnimatedVisibilityScope, Composer, Integer, Unit> getLambda$1997132019$ui() {
        return lambda$1997132019;
    }

    @NotNull
    public final Function2<Composer, Integer, Unit> getLambda$1221824842$ui() {
        return lambda$1221824842;
    }
}
