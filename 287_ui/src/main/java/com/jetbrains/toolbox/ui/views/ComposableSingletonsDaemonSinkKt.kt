/*
 * Holds a fixed set of composable lambdas, each built once and shared, that supply the content of
 * a daemon diagnostics panel. That content is labelled rows for the daemon executable, socket,
 * version and PID, plus text labels such as Check Daemon Status, Terminate, Logger Levels, AuthN,
 * Login and Request Token. The central lambda, lambda$486403763, looks up a DaemonClientHolder.
 * Without one it shows only a message that the daemon is off; with one it remembers a coroutine
 * scope and a nullable StatusResponse state and passes them to CheckDaemonStatus,
 * KillDaemonButton, LoggerLevelsEditor and AuthNSection. Every lambda asks its composer whether
 * the body must run, and emits trace events only while a trace is in progress.
 */
@file:OptIn(InternalComposeApi::class)

package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text__4IGK_g
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.createCompositionCoroutineScope
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontFamily

import com.jetbrains.app.daemon.endpoints.system.shared.model.StatusResponse
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.shared.DaemonSocket
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.crystal.layout.SpacedColumn

/**
 * Each field is created once, when the object is first used, so the same lambda instance is reused
 * on every composition instead of a new one being allocated per call. Exactly two fields are
 * private, and both are used only inside lambda$486403763 as its first two rows; the others are
 * internal.
 */
internal object `ComposableSingletons$DaemonSinkKt` {
    /**
     * Row content pairing a fixed label with the current daemon executable path. The path is read
     * again each time this body runs and is not remembered, so it shows the value as of the last
     * time the row was composed.
     */
    private val `lambda$501370559`: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(501370559, false, { columnScope: ColumnScope, composer: Composer, int: Int ->
        if (composer.shouldExecute(int and 17 != 16, int and 1)) {
            // When shouldExecute reports nothing relevant changed, the else branch calls
            // skipToGroupEnd and the previously emitted texts are kept as they were. The key
            // passed to traceEventStart matches the key given to composableLambdaInstance above.
            if (isTraceInProgress()) traceEventStart(501370559, int, -1, "com.jetbrains.toolbox.ui.views.ComposableSingletons\$DaemonSinkKt.lambda\$501370559.<anonymous> (DaemonSink.kt:75)")
            Text__4IGK_g("Executable: ", null, 0L, 0L, null, null, FontFamily.Monospace, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131006)
            // The executable path object is turned into display text with toString, in the same
            // monospace font as its label.
            Text__4IGK_g(DaemonPaths.getCurrentDaemonExecutable().toString(), null, 0L, 0L, null, null, FontFamily.Monospace, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131006)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
        Unit
    }) as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * Row content pairing a fixed label with the socket path from DaemonSocket. Like the
     * executable row, it captures nothing, so one shared instance serves every composition.
     */
    private val `lambda$1383967720`: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(1383967720, false, { columnScope: ColumnScope, composer: Composer, int: Int ->
        if (composer.shouldExecute(int and 17 != 16, int and 1)) {
            if (isTraceInProgress()) traceEventStart(1383967720, int, -1, "com.jetbrains.toolbox.ui.views.ComposableSingletons\$DaemonSinkKt.lambda\$1383967720.<anonymous> (DaemonSink.kt:79)")
            Text__4IGK_g("Socket: ", null, 0L, 0L, null, null, FontFamily.Monospace, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131006)
            Text__4IGK_g(DaemonSocket.getSocketPath(), null, 0L, 0L, null, null, FontFamily.Monospace, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131006)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
        Unit
    }) as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * Main panel content, run with a ColumnScope receiver. Its output depends on whether a
     * DaemonClientHolder is available; when one is, it owns the scope and status state that the
     * rows and sections below share.
     */
    internal val `lambda$486403763`: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(486403763, false, { columnScope: ColumnScope, composer: Composer, int: Int ->
        if (composer.shouldExecute(int and 17 != 16, int and 1)) {
            if (isTraceInProgress()) traceEventStart(486403763, int, -1, "com.jetbrains.toolbox.ui.views.ComposableSingletons\$DaemonSinkKt.lambda\$486403763.<anonymous> (DaemonSink.kt:65)")
            // A null result selects the short message branch, and none of the daemon rows, buttons
            // or sections are composed.
            val holder: DaemonClientHolder? = DaemonClientHolder.singleOrNull()
            if (holder == null) {
                // The two branches open replace groups with different keys. When the holder
                // appears or disappears between compositions, the old branch's content is
                // therefore replaced rather than reused for the other branch.
                composer.startReplaceGroup(-765062122)
                Text__4IGK_g("Daemon is turned off in internal settings", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
                composer.endReplaceGroup()
                // Each branch ends the trace event itself, here and again at the end of the
                // non-null branch, so exactly one traceEventEnd runs per traced execution.
                if (isTraceInProgress()) traceEventEnd()
            } else {
                // This group is opened and closed empty, only so the non-null path carries its own
                // key, distinct from the message branch.
                composer.startReplaceGroup(-764976593)
                composer.endReplaceGroup()
                sourceInformationMarkerStart(composer, 2023513938, "CC(<get-current>):CompositionLocal.kt#9igjgp")
                // The context is read on every composition, but it is used only when the scope
                // slot below is still empty.
                val rhizomeContext: CoroutineContext = composer.consume(LocalRhizomeContext)
                sourceInformationMarkerEnd(composer)
                // Coroutine scope remembered across recompositions, bound to the Rhizome context
                sourceInformationMarkerStart(composer, 773894976, "CC(rememberCoroutineScope)N(getContext)600@27430L68:Effects.kt#9igjgp")
                sourceInformationMarkerStart(composer, 683736516, "CC(remember):Effects.kt#9igjgp")
                // Remembered slots are read back in the order they were written. Composer.Empty
                // marks a first composition at this position, and only then is a scope created and
                // stored.
                var cachedScope: Any? = composer.rememberedValue()
                if (cachedScope == Composer.Empty) {
                    // The scope is built from the context read at first composition only. A later
                    // change to LocalRhizomeContext does not replace it. Coroutines launched in it
                    // are cancelled when this part of the composition is removed.
                    cachedScope = createCompositionCoroutineScope(rhizomeContext, composer)
                    composer.updateRememberedValue(cachedScope)
                }
                val coroutineScope = cachedScope as CoroutineScope
                // These two ends close the two marker starts above in reverse order; removing
                // either would leave the source information nesting unbalanced.
                sourceInformationMarkerEnd(composer)
                sourceInformationMarkerEnd(composer)
                // Last known daemon status, remembered across recompositions
                var cachedState: Any? = composer.rememberedValue()
                if (cachedState == Composer.Empty) {
                    // The state starts as null, so the version and PID rows show "N/A" until some
                    // value is stored into it.
                    cachedState = mutableStateOf<StatusResponse?>(null)
                    composer.updateRememberedValue(cachedState)
                }
                @Suppress("UNCHECKED_CAST")
                val statusState = cachedState as MutableState<StatusResponse?>
                // The first two rows capture nothing and use the shared singletons. The next three
                // capture statusState, coroutineScope or holder, so they are built with
                // rememberComposableLambda, which keeps one instance at each call position. All
                // five rows use the same 1.unit spacing.
                SpacedColumn_AjpBEmI(1.unit, null, null, `lambda$501370559`, composer, 3072, 6)
                SpacedColumn_AjpBEmI(1.unit, null, null, `lambda$1383967720`, composer, 3072, 6)
                SpacedColumn_AjpBEmI(1.unit, null, null, rememberComposableLambda(-558210745, true, { c: ColumnScope, innerComposer: Composer, changed: Int ->
                    if (!innerComposer.shouldExecute(changed and 17 != 16, changed and 1)) {
                        innerComposer.skipToGroupEnd()
                    } else {
                        if (isTraceInProgress()) traceEventStart(-558210745, changed, -1, "com.jetbrains.toolbox.ui.views.ComposableSingletons\$DaemonSinkKt.lambda\$486403763.<anonymous>.<anonymous> (DaemonSink.kt:83)")
                        Text__4IGK_g("Version: ", null, 0L, 0L, null, null, FontFamily.Monospace, 0L, null, null, 0L, 0, false, 0, 0, null, null, innerComposer, 6, 0, 131006)
                        // Reading statusState.value here ties this row to the state, so storing a
                        // new StatusResponse recomposes it. A null state, or a null version, falls
                        // back to "N/A" through the elvis operator.
                        Text__4IGK_g(statusState.value?.version ?: "N/A", null, 0L, 0L, null, null, FontFamily.Monospace, 0L, null, null, 0L, 0, false, 0, 0, null, null, innerComposer, 0, 0, 131006)
                        if (isTraceInProgress()) traceEventEnd()
                    }
                    Unit
                }, composer, 54), composer, 3072, 6)
                SpacedColumn_AjpBEmI(1.unit, null, null, rememberComposableLambda(1794578086, true, { c: ColumnScope, innerComposer: Composer, changed: Int ->
                    if (!innerComposer.shouldExecute(changed and 17 != 16, changed and 1)) {
                        innerComposer.skipToGroupEnd()
                    } else {
                        if (isTraceInProgress()) traceEventStart(1794578086, changed, -1, "com.jetbrains.toolbox.ui.views.ComposableSingletons\$DaemonSinkKt.lambda\$486403763.<anonymous>.<anonymous> (DaemonSink.kt:87)")
                        Text__4IGK_g("PID: ", null, 0L, 0L, null, null, FontFamily.Monospace, 0L, null, null, 0L, 0, false, 0, 0, null, null, innerComposer, 6, 0, 131006)
                        // The PID is converted with toString only when a status exists; for
                        // example, a status with pid 4321 shows "4321", and a null state shows
                        // "N/A".
                        Text__4IGK_g(statusState.value?.let { it.pid.toString() } ?: "N/A", null, 0L, 0L, null, null, FontFamily.Monospace, 0L, null, null, 0L, 0, false, 0, 0, null, null, innerComposer, 0, 0, 131006)
                        if (isTraceInProgress()) traceEventEnd()
                    }
                    Unit
                }, composer, 54), composer, 3072, 6)
                SpacedColumn_AjpBEmI(1.unit, null, null, rememberComposableLambda(-147600379, true, { c: ColumnScope, innerComposer: Composer, changed: Int ->
                    if (!innerComposer.shouldExecute(changed and 17 != 16, changed and 1)) {
                        innerComposer.skipToGroupEnd()
                    } else {
                        if (isTraceInProgress()) traceEventStart(-147600379, changed, -1, "com.jetbrains.toolbox.ui.views.ComposableSingletons\$DaemonSinkKt.lambda\$486403763.<anonymous>.<anonymous> (DaemonSink.kt:91)")
                        // Both calls receive the same remembered scope and the same state object,
                        // so anything one stores into statusState is visible to the other and to
                        // the version and PID rows. CheckDaemonStatus also gets the holder;
                        // KillDaemonButton does not.
                        CheckDaemonStatus(coroutineScope, holder, statusState, innerComposer, 384)
                        KillDaemonButton(coroutineScope, statusState, innerComposer, 48)
                        if (isTraceInProgress()) traceEventEnd()
                    }
                    Unit
                }, composer, 54), composer, 3072, 6)
                // These two sections get the scope and the holder but not the status state. They
                // are emitted directly in this lambda's column after the rows, not wrapped in a
                // SpacedColumn.
                LoggerLevelsEditor(coroutineScope, holder, composer, 0)
                AuthNSection(coroutineScope, holder, composer, 0)
                // Ends the trace event for the non-null branch only; the null branch ended its own
                // before leaving.
                if (isTraceInProgress()) traceEventEnd()
            }
        } else composer.skipToGroupEnd()
        Unit
    }) as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * Fixed label content with no receiver scope, shown as "Check Daemon Status". Like the other
     * label lambdas below, it captures nothing, so one shared instance serves every use.
     */
    internal val `lambda$_876088189`: Function2<Composer, Int, Unit> = composableLambdaInstance(-876088189, false, { composer: Composer, it: Int ->
        if (composer.shouldExecute(it and 3 != 2, it and 1)) {
            if (isTraceInProgress()) traceEventStart(-876088189, it, -1, "com.jetbrains.toolbox.ui.views.ComposableSingletons\$DaemonSinkKt.lambda\$-876088189.<anonymous> (DaemonSink.kt:111)")
            Text__4IGK_g("Check Daemon Status", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
        Unit
    }) as Function2<Composer, Int, Unit>

    /**
     * Fixed "Terminate" label with no receiver scope, built the same way as the other text-only
     * lambdas.
     */
    internal val `lambda$_1328736782`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1328736782, false, { composer: Composer, it: Int ->
        if (composer.shouldExecute(it and 3 != 2, it and 1)) {
            if (isTraceInProgress()) traceEventStart(-1328736782, it, -1, "com.jetbrains.toolbox.ui.views.ComposableSingletons\$DaemonSinkKt.lambda\$-1328736782.<anonymous> (DaemonSink.kt:148)")
            Text__4IGK_g("Terminate", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
        Unit
    }) as Function2<Composer, Int, Unit>

    /**
     * Header text "Logger Levels" composed inside a RowScope. The receiver is not used by the
     * body.
     */
    internal val `lambda$_1504933702`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1504933702, false, { rowScope: RowScope, composer: Composer, int: Int ->
        if (composer.shouldExecute(int and 17 != 16, int and 1)) {
            if (isTraceInProgress()) traceEventStart(-1504933702, int, -1, "com.jetbrains.toolbox.ui.views.ComposableSingletons\$DaemonSinkKt.lambda\$-1504933702.<anonymous> (DaemonSink.kt:251)")
            Text__4IGK_g("Logger Levels", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
        Unit
    }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Fixed "Reload" label with no receiver scope.
     */
    internal val `lambda$1709507078`: Function2<Composer, Int, Unit> = composableLambdaInstance(1709507078, false, { composer: Composer, it: Int ->
        if (composer.shouldExecute(it and 3 != 2, it and 1)) {
            if (isTraceInProgress()) traceEventStart(1709507078, it, -1, "com.jetbrains.toolbox.ui.views.ComposableSingletons\$DaemonSinkKt.lambda\$1709507078.<anonymous> (DaemonSink.kt:274)")
            Text__4IGK_g("Reload", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
        Unit
    }) as Function2<Composer, Int, Unit>

    /**
     * Fixed "Apply" label with no receiver scope.
     */
    internal val `lambda$820132093`: Function2<Composer, Int, Unit> = composableLambdaInstance(820132093, false, { composer: Composer, it: Int ->
        if (composer.shouldExecute(it and 3 != 2, it and 1)) {
            if (isTraceInProgress()) traceEventStart(820132093, it, -1, "com.jetbrains.toolbox.ui.views.ComposableSingletons\$DaemonSinkKt.lambda\$820132093.<anonymous> (DaemonSink.kt:280)")
            Text__4IGK_g("Apply", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
        Unit
    }) as Function2<Composer, Int, Unit>

    /**
     * Header text "AuthN" composed inside a RowScope, built like the "Logger Levels" header.
     */
    internal val `lambda$_214847449`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-214847449, false, { rowScope: RowScope, composer: Composer, int: Int ->
        if (composer.shouldExecute(int and 17 != 16, int and 1)) {
            if (isTraceInProgress()) traceEventStart(-214847449, int, -1, "com.jetbrains.toolbox.ui.views.ComposableSingletons\$DaemonSinkKt.lambda\$-214847449.<anonymous> (DaemonSink.kt:344)")
            Text__4IGK_g("AuthN", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
        Unit
    }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Fixed "Refresh" label with no receiver scope.
     */
    internal val `lambda$_1989465516`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1989465516, false, { composer: Composer, it: Int ->
        if (composer.shouldExecute(it and 3 != 2, it and 1)) {
            if (isTraceInProgress()) traceEventStart(-1989465516, it, -1, "com.jetbrains.toolbox.ui.views.ComposableSingletons\$DaemonSinkKt.lambda\$-1989465516.<anonymous> (DaemonSink.kt:416)")
            Text__4IGK_g("Refresh", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
        Unit
    }) as Function2<Composer, Int, Unit>

    /**
     * Fixed "Login" label with no receiver scope.
     */
    internal val `lambda$_711925749`: Function2<Composer, Int, Unit> = composableLambdaInstance(-711925749, false, { composer: Composer, it: Int ->
        if (composer.shouldExecute(it and 3 != 2, it and 1)) {
            if (isTraceInProgress()) traceEventStart(-711925749, it, -1, "com.jetbrains.toolbox.ui.views.ComposableSingletons\$DaemonSinkKt.lambda\$-711925749.<anonymous> (DaemonSink.kt:421)")
            Text__4IGK_g("Login", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
        Unit
    }) as Function2<Composer, Int, Unit>

    /**
     * Fixed "Force Login" label, kept separate from the plain "Login" label above.
     */
    internal val `lambda$_1106329588`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1106329588, false, { composer: Composer, it: Int ->
        if (composer.shouldExecute(it and 3 != 2, it and 1)) {
            if (isTraceInProgress()) traceEventStart(-1106329588, it, -1, "com.jetbrains.toolbox.ui.views.ComposableSingletons\$DaemonSinkKt.lambda\$-1106329588.<anonymous> (DaemonSink.kt:427)")
            Text__4IGK_g("Force Login", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
        Unit
    }) as Function2<Composer, Int, Unit>

    /**
     * Fixed "Cancel" label with no receiver scope.
     */
    internal val `lambda$_1500733427`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1500733427, false, { composer: Composer, it: Int ->
        if (composer.shouldExecute(it and 3 != 2, it and 1)) {
            if (isTraceInProgress()) traceEventStart(-1500733427, it, -1, "com.jetbrains.toolbox.ui.views.ComposableSingletons\$DaemonSinkKt.lambda\$-1500733427.<anonymous> (DaemonSink.kt:432)")
            Text__4IGK_g("Cancel", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
        Unit
    }) as Function2<Composer, Int, Unit>

    /**
     * Fixed "Logout" label with no receiver scope.
     */
    internal val `lambda$_1895137266`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1895137266, false, { composer: Composer, it: Int ->
        if (composer.shouldExecute(it and 3 != 2, it and 1)) {
            if (isTraceInProgress()) traceEventStart(-1895137266, it, -1, "com.jetbrains.toolbox.ui.views.ComposableSingletons\$DaemonSinkKt.lambda\$-1895137266.<anonymous> (DaemonSink.kt:438)")
            Text__4IGK_g("Logout", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
        Unit
    }) as Function2<Composer, Int, Unit>

    /**
     * Fixed "Request Workspaces" label with no receiver scope.
     */
    internal val `lambda$538255324`: Function2<Composer, Int, Unit> = composableLambdaInstance(538255324, false, { composer: Composer, it: Int ->
        if (composer.shouldExecute(it and 3 != 2, it and 1)) {
            if (isTraceInProgress()) traceEventStart(538255324, it, -1, "com.jetbrains.toolbox.ui.views.ComposableSingletons\$DaemonSinkKt.lambda\$538255324.<anonymous> (DaemonSink.kt:490)")
            Text__4IGK_g("Request Workspaces", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
        Unit
    }) as Function2<Composer, Int, Unit>

    /**
     * Takes a Boolean as its first argument, but the body never reads it, so the same text is
     * shown for both true and false.
     */
    internal val `lambda$_1406238425`: Function3<Boolean, Composer, Int, Unit> = composableLambdaInstance(-1406238425, false, { it: Boolean, composer: Composer, int: Int ->
        if (composer.shouldExecute(int and 17 != 16, int and 1)) {
            if (isTraceInProgress()) traceEventStart(-1406238425, int, -1, "com.jetbrains.toolbox.ui.views.ComposableSingletons\$DaemonSinkKt.lambda\$-1406238425.<anonymous> (DaemonSink.kt:512)")
            // Uses the monospace font, like the path and status value rows, unlike the plain
            // labels around it.
            Text__4IGK_g("— none (global) —", null, 0L, 0L, null, null, FontFamily.Monospace, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131006)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
        Unit
    }) as Function3<Boolean, Composer, Int, Unit>

    /**
     * Fixed "Request Token" label with no receiver scope, the last of the shared text-only
     * lambdas.
     */
    internal val `lambda$_446131689`: Function2<Composer, Int, Unit> = composableLambdaInstance(-446131689, false, { composer: Composer, it: Int ->
        if (composer.shouldExecute(it and 3 != 2, it and 1)) {
            if (isTraceInProgress()) traceEventStart(-446131689, it, -1, "com.jetbrains.toolbox.ui.views.ComposableSingletons\$DaemonSinkKt.lambda\$-446131689.<anonymous> (DaemonSink.kt:586)")
            Text__4IGK_g("Request Token", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
        Unit
    }) as Function2<Composer, Int, Unit>
}
