/*
 * Exposes the flow helpers as Java static methods, each of which only forwards its arguments
 * unchanged to a same-named method on one of the FlowExtensionsKt__ classes and returns that
 * result. The class therefore holds no state and needs no call order. The combineStates overloads,
 * mapState and flatMapState build a StateFlow from other StateFlows, and all are deprecated in
 * favour of combine or map followed by stateIn. onChange, filterChanged and firstNotNull are
 * Kotlin suspend functions in Java form: each takes a trailing Continuation and returns Object.
 * getAndUpdateInPlace works on a MutableStateFlow that holds a List.
 */
package com.jetbrains.toolbox.common.coroutines.flow;

import java.util.List;

import kotlin.ReplaceWith;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.functions.Function5;
import kotlin.jvm.functions.Function6;
import kotlin.jvm.functions.Function7;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Final, so it cannot be subclassed; every member is static and only delegates, so any change in
 * behaviour belongs in the delegate classes.
 */
public final class FlowExtensionsKt {
    /**
     * The Kotlin Deprecated annotation defaults to warning level, so existing callers still
     * compile; the ReplaceWith expression needs a coroutineScope that the caller must supply,
     * because this method takes none.
     */
    @kotlin.Deprecated(message = "Use combine instead. For reasoning see javadoc of [DerivedStateFlow]", replaceWith = @ReplaceWith(expression = "combine(flow, flow2, transform).stateIn(coroutineScope)", imports = {"kotlinx.coroutines.flow.combine", "kotlinx.coroutines.flow.stateIn"}))
    @NotNull
    public static final <T1, T2, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> flow, @NotNull StateFlow<? extends T2> flow2, @NotNull Function2<? super T1, ? super T2, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow, flow2, transform);
    }

    /**
     * Same delegation as the two-flow overload, with a three-argument transform; every overload up
     * to seven flows follows this pattern with the matching FunctionN type.
     */
    @kotlin.Deprecated(message = "Use combine instead. For reasoning see javadoc of [DerivedStateFlow]", replaceWith = @ReplaceWith(expression = "combine(flow, flow2, flow3, transform).stateIn(coroutineScope)", imports = {"kotlinx.coroutines.flow.combine", "kotlinx.coroutines.flow.stateIn"}))
    @NotNull
    public static final <T1, T2, T3, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> flow, @NotNull StateFlow<? extends T2> flow2, @NotNull StateFlow<? extends T3> flow3, @NotNull Function3<? super T1, ? super T2, ? super T3, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow, flow2, flow3, transform);
    }

    @kotlin.Deprecated(message = "Use combine instead. For reasoning see javadoc of [DerivedStateFlow]", replaceWith = @ReplaceWith(expression = "combine(flow, flow2, flow3, flow4, transform).stateIn(coroutineScope)", imports = {"kotlinx.coroutines.flow.combine", "kotlinx.coroutines.flow.stateIn"}))
    @NotNull
    public static final <T1, T2, T3, T4, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> flow, @NotNull StateFlow<? extends T2> flow2, @NotNull StateFlow<? extends T3> flow3, @NotNull StateFlow<? extends T4> flow4, @NotNull Function4<? super T1, ? super T2, ? super T3, ? super T4, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow, flow2, flow3, flow4, transform);
    }

    @kotlin.Deprecated(message = "Use combine instead. For reasoning see javadoc of [DerivedStateFlow]", replaceWith = @ReplaceWith(expression = "combine(flow, flow2, flow3, flow4, flow5, transform).stateIn(coroutineScope)", imports = {"kotlinx.coroutines.flow.combine", "kotlinx.coroutines.flow.stateIn"}))
    @NotNull
    public static final <T1, T2, T3, T4, T5, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> flow, @NotNull StateFlow<? extends T2> flow2, @NotNull StateFlow<? extends T3> flow3, @NotNull StateFlow<? extends T4> flow4, @NotNull StateFlow<? extends T5> flow5, @NotNull Function5<? super T1, ? super T2, ? super T3, ? super T4, ? super T5, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow, flow2, flow3, flow4, flow5, transform);
    }

    @kotlin.Deprecated(message = "Use combine instead. For reasoning see javadoc of [DerivedStateFlow]", replaceWith = @ReplaceWith(expression = "combine(flow, flow2, flow3, flow4, flow5, flow6, transform).stateIn(coroutineScope)", imports = {"kotlinx.coroutines.flow.combine", "kotlinx.coroutines.flow.stateIn"}))
    @NotNull
    public static final <T1, T2, T3, T4, T5, T6, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> flow, @NotNull StateFlow<? extends T2> flow2, @NotNull StateFlow<? extends T3> flow3, @NotNull StateFlow<? extends T4> flow4, @NotNull StateFlow<? extends T5> flow5, @NotNull StateFlow<? extends T6> flow6, @NotNull Function6<? super T1, ? super T2, ? super T3, ? super T4, ? super T5, ? super T6, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow, flow2, flow3, flow4, flow5, flow6, transform);
    }

    /**
     * Seven inputs is the largest arity offered here, with Function7 as the matching transform
     * type.
     */
    @kotlin.Deprecated(message = "Use combine instead. For reasoning see javadoc of [DerivedStateFlow]", replaceWith = @ReplaceWith(expression = "combine(flow, flow2, flow3, flow4, flow5, flow6, flow7, transform).stateIn(coroutineScope)", imports = {"kotlinx.coroutines.flow.combine", "kotlinx.coroutines.flow.stateIn"}))
    @NotNull
    public static final <T1, T2, T3, T4, T5, T6, T7, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> flow, @NotNull StateFlow<? extends T2> flow2, @NotNull StateFlow<? extends T3> flow3, @NotNull StateFlow<? extends T4> flow4, @NotNull StateFlow<? extends T5> flow5, @NotNull StateFlow<? extends T6> flow6, @NotNull StateFlow<? extends T7> flow7, @NotNull Function7<? super T1, ? super T2, ? super T3, ? super T4, ? super T5, ? super T6, ? super T7, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow, flow2, flow3, flow4, flow5, flow6, flow7, transform);
    }

    /**
     * As a suspend function seen from Java, the Continuation resumes the caller, and the returned
     * Object is either the result or the coroutine suspension marker, so Java callers must not
     * treat it as a plain value. The operation receives two T values plus its own Continuation.
     * Unlike the StateFlow overload, this one takes an explicit initial value, since a plain Flow
     * has no current value to read.
     */
    @Nullable
    public static final <T> Object onChange(@NotNull Flow<? extends T> flow, T initial, @NotNull Function3<? super T, ? super T, ? super Continuation<? super Unit>, ? extends Object> operation, @NotNull Continuation<? super Unit> continuation) {
        return FlowExtensionsKt__FlowExtensionsKt.onChange(flow, initial, operation, continuation);
    }

    /**
     * Also suspending: the Flow it produces is delivered through the Continuation, so the returned
     * Object may be the suspension marker rather than the Flow. The predicate is itself a suspend
     * function of two T values that yields a Boolean, and the caller again supplies initial.
     */
    @Nullable
    public static final <T> Object filterChanged(@NotNull Flow<? extends T> flow, T initial, @NotNull Function3<? super T, ? super T, ? super Continuation<? super Boolean>, ? extends Object> predicate, @NotNull Continuation<? super Flow<? extends T>> continuation) {
        return FlowExtensionsKt__FlowExtensionsKt.filterChanged(flow, initial, predicate, continuation);
    }

    /**
     * Not suspending, so it runs wholly on the calling thread. The state holds a List<T>;
     * predicate returns a Boolean for a T, update maps a T to a new T, and the nullable return
     * type lets the delegate return null.
     */
    @Nullable
    public static final <T> T getAndUpdateInPlace(@NotNull MutableStateFlow<List<T>> mutableStateFlow, @NotNull Function1<? super T, ? extends T> update, @NotNull Function1<? super T, Boolean> predicate) {
        return FlowExtensionsKt__MutableStateFlowExtensionsKt.getAndUpdateInPlace(mutableStateFlow, update, predicate);
    }

    /**
     * Suspending with no extra arguments: only the StateFlow and the Continuation that receives
     * the T result are passed along.
     */
    @Nullable
    public static final <T> Object firstNotNull(@NotNull StateFlow<? extends T> stateFlow, @NotNull Continuation<? super T> continuation) {
        return FlowExtensionsKt__StateFlowExtensionsKt.firstNotNull(stateFlow, continuation);
    }

    /**
     * Returns a StateFlow at once and takes no scope parameter; the suggested replacement, map
     * followed by stateIn, does need a scope.
     */
    @kotlin.Deprecated(message = "Use map{}.stateIn(scope). For reasoning see javadoc of [DerivedStateFlow]")
    @NotNull
    public static final <T1, R> StateFlow<R> mapState(@NotNull StateFlow<? extends T1> stateFlow, @NotNull Function1<? super T1, ? extends R> transform) {
        return FlowExtensionsKt__StateFlowExtensionsKt.mapState(stateFlow, transform);
    }

    /**
     * The transform yields a whole StateFlow for each input value rather than a plain value, so
     * the element type R of the result comes from those inner flows.
     */
    @kotlin.Deprecated(message = "Use map{}.stateIn(scope). For reasoning see javadoc of [DerivedStateFlow]")
    @NotNull
    public static final <T1, R> StateFlow<R> flatMapState(@NotNull StateFlow<? extends T1> stateFlow, @NotNull Function1<? super T1, ? extends StateFlow<? extends R>> transform) {
        return FlowExtensionsKt__StateFlowExtensionsKt.flatMapState(stateFlow, transform);
    }

    /**
     * StateFlow overload with no initial argument, unlike the Flow version; it forwards to the
     * StateFlowExtensions delegate rather than the FlowExtensions one, so the two overloads can
     * behave differently.
     */
    @Nullable
    public static final <T> Object onChange(@NotNull StateFlow<? extends T> stateFlow, @NotNull Function3<? super T, ? super T, ? super Continuation<? super Unit>, ? extends Object> operation, @NotNull Continuation<? super Unit> continuation) {
        return FlowExtensionsKt__StateFlowExtensionsKt.onChange(stateFlow, operation, continuation);
    }
}
