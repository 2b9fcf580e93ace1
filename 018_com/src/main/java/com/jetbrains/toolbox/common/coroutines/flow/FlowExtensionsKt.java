/*
 * Static facade for Kotlin flow helpers: each public method forwards its arguments unchanged to
 * one of the FlowExtensionsKt__...Kt classes and returns that result. The helpers fall into groups
 * that combine several StateFlows into one, derive a StateFlow from another (mapState,
 * flatMapState), react to changes between successive values (onChange, filterChanged), read the
 * first non-null value (firstNotNull) and edit a list held in a MutableStateFlow
 * (getAndUpdateInPlace). Methods taking a Continuation follow the Kotlin suspend-function
 * convention: the result comes back through the continuation and the Object return carries either
 * the value or a suspension marker.
 */
package com.jetbrains.toolbox.common.coroutines.flow;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.functions.Function5;
import kotlin.jvm.functions.Function6;
import kotlin.jvm.functions.Function7;
import kotlin.jvm.functions.Function8;
import kotlin.jvm.functions.Function9;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static methods and no state, so calls from any thread share nothing at this level.
 */
public final class FlowExtensionsKt {
    /**
     * Two-input combination: transform receives the current values of flow1 and flow2 in that
     * order and its result is exposed as a StateFlow of R.
     */
    @NotNull
    public static final <T1, T2, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> flow1,
                                                               @NotNull StateFlow<? extends T2> flow2,
                                                               @NotNull Function2<? super T1, ? super T2, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow1, flow2, transform);
    }

    /**
     * Three-input overload; the transform argument order matches the flow parameter order, first
     * to third.
     */
    @SuppressWarnings("unused")
    @NotNull
    public static final <T1, T2, T3, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> flow1,
                                                                   @NotNull StateFlow<? extends T2> flow2,
                                                                   @NotNull StateFlow<? extends T3> flow3,
                                                                   @NotNull Function3<? super T1, ? super T2, ? super T3, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow1, flow2, flow3, transform);
    }

    /**
     * Four-input overload; the upper-bounded wildcards let callers pass StateFlows of subtypes of
     * T1 to T4 without casting.
     */
    @SuppressWarnings("unused")
    @NotNull
    public static final <T1, T2, T3, T4, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> flow1,
                                                                       @NotNull StateFlow<? extends T2> flow2,
                                                                       @NotNull StateFlow<? extends T3> flow3,
                                                                       @NotNull StateFlow<? extends T4> flow4,
                                                                       @NotNull Function4<? super T1, ? super T2, ? super T3, ? super T4, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow1, flow2, flow3, flow4, transform);
    }

    /**
     * Five-input overload; like the others, only the arity and the matching Function type differ
     * from the two-input version.
     */
    @SuppressWarnings("unused")
    @NotNull
    public static final <T1, T2, T3, T4, T5, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> flow1,
                                                                           @NotNull StateFlow<? extends T2> flow2,
                                                                           @NotNull StateFlow<? extends T3> flow3,
                                                                           @NotNull StateFlow<? extends T4> flow4,
                                                                           @NotNull StateFlow<? extends T5> flow5,
                                                                           @NotNull Function5<? super T1, ? super T2, ? super T3, ? super T4, ? super T5, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow1, flow2, flow3, flow4, flow5, transform);
    }

    /**
     * Six-input overload, taking a Function6 whose parameters line up with flow1 through flow6.
     */
    @SuppressWarnings("unused")
    @NotNull
    public static final <T1, T2, T3, T4, T5, T6, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> flow1,
                                                                               @NotNull StateFlow<? extends T2> flow2,
                                                                               @NotNull StateFlow<? extends T3> flow3,
                                                                               @NotNull StateFlow<? extends T4> flow4,
                                                                               @NotNull StateFlow<? extends T5> flow5,
                                                                               @NotNull StateFlow<? extends T6> flow6,
                                                                               @NotNull Function6<? super T1, ? super T2, ? super T3, ? super T4, ? super T5, ? super T6, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow1, flow2, flow3, flow4, flow5, flow6, transform);
    }

    /**
     * Seven-input overload, taking a Function7 whose parameters line up with flow1 through flow7.
     */
    @SuppressWarnings("unused")
    @NotNull
    public static final <T1, T2, T3, T4, T5, T6, T7, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> flow1,
                                                                                   @NotNull StateFlow<? extends T2> flow2,
                                                                                   @NotNull StateFlow<? extends T3> flow3,
                                                                                   @NotNull StateFlow<? extends T4> flow4,
                                                                                   @NotNull StateFlow<? extends T5> flow5,
                                                                                   @NotNull StateFlow<? extends T6> flow6,
                                                                                   @NotNull StateFlow<? extends T7> flow7,
                                                                                   @NotNull Function7<? super T1, ? super T2, ? super T3, ? super T4, ? super T5, ? super T6, ? super T7, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow1, flow2, flow3, flow4, flow5, flow6, flow7, transform);
    }

    /**
     * Eight-input overload, taking a Function8 whose parameters line up with flow1 through flow8.
     */
    @NotNull
    public static final <T1, T2, T3, T4, T5, T6, T7, T8, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> flow1,
                                                                                       @NotNull StateFlow<? extends T2> flow2,
                                                                                       @NotNull StateFlow<? extends T3> flow3,
                                                                                       @NotNull StateFlow<? extends T4> flow4,
                                                                                       @NotNull StateFlow<? extends T5> flow5,
                                                                                       @NotNull StateFlow<? extends T6> flow6,
                                                                                       @NotNull StateFlow<? extends T7> flow7,
                                                                                       @NotNull StateFlow<? extends T8> flow8,
                                                                                       @NotNull Function8<? super T1, ? super T2, ? super T3, ? super T4, ? super T5, ? super T6, ? super T7, ? super T8, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow1, flow2, flow3, flow4, flow5, flow6, flow7, flow8, transform);
    }

    /**
     * Nine-input overload, the widest arity offered here; more flows would need nesting, e.g.
     * combining the result of one call with further flows.
     */
    @NotNull
    public static final <T1, T2, T3, T4, T5, T6, T7, T8, T9, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> flow1,
                                                                                           @NotNull StateFlow<? extends T2> flow2,
                                                                                           @NotNull StateFlow<? extends T3> flow3,
                                                                                           @NotNull StateFlow<? extends T4> flow4,
                                                                                           @NotNull StateFlow<? extends T5> flow5,
                                                                                           @NotNull StateFlow<? extends T6> flow6,
                                                                                           @NotNull StateFlow<? extends T7> flow7,
                                                                                           @NotNull StateFlow<? extends T8> flow8,
                                                                                           @NotNull StateFlow<? extends T9> flow9,
                                                                                           @NotNull Function9<? super T1, ? super T2, ? super T3, ? super T4, ? super T5, ? super T6, ? super T7, ? super T8, ? super T9, ? extends R> transform) {
        return FlowExtensionsKt__CombineStatesKt.combineStates(flow1, flow2, flow3, flow4, flow5, flow6, flow7, flow8, flow9, transform);
    }

    /**
     * Suspending change handler for a plain Flow: operation is a suspending function of two T
     * values, and an explicit initial value is supplied because a plain Flow has no current value
     * of its own.
     */
    @Nullable
    public static final <T> Object onChange(@NotNull Flow<? extends T> $this$onChange, T initial,
                                            @NotNull Function3<? super T, ? super T, ? super Continuation<? super Unit>, ? extends Object> operation,
                                            @NotNull Continuation<? super Unit> $completion) {
        return FlowExtensionsKt__FlowExtensionsKt.onChange($this$onChange, initial, operation, $completion);
    }

    /**
     * Suspends and then completes with a Flow of T; transformFunction is a suspending two-argument
     * Boolean test over T values, seeded with initial.
     */
    @Nullable
    public static final <T> Object filterChanged(@NotNull Flow<? extends T> $this$filterChanged, T initial,
                                                 @NotNull Function3<? super T, ? super T, ? super Continuation<? super Boolean>, ? extends Object> transformFunction,
                                                 @NotNull Continuation<? super Flow<? extends T>> $completion) {
        return FlowExtensionsKt__FlowExtensionsKt.filterChanged($this$filterChanged, initial, transformFunction, $completion);
    }


    /**
     * Not suspending: works directly on a MutableStateFlow that holds a List, with change mapping
     * one element to a replacement and predicate choosing elements by returning a Boolean; the
     * return type is a single element T.
     */
    public static final <T> T getAndUpdateInPlace(@NotNull MutableStateFlow<List<T>> $this$getAndUpdateInPlace,
                                                  @NotNull Function1<? super T, ? extends T> change,
                                                  @NotNull Function1<? super T, Boolean> predicate) {
        return FlowExtensionsKt__MutableStateFlowExtensionsKt.getAndUpdateInPlace($this$getAndUpdateInPlace, change, predicate);
    }

    /**
     * Suspends until it can complete with a T, delivered through the continuation.
     */
    @Nullable
    public static final <T> Object firstNotNull(@NotNull StateFlow<? extends T> $this$firstNotNull, @NotNull Continuation<? super T> $completion) {
        return FlowExtensionsKt__StateFlowExtensionsKt.firstNotNull($this$firstNotNull, $completion);
    }

    /**
     * Derives a StateFlow of R from a StateFlow of T1 through a plain, non-suspending Function1.
     */
    @NotNull
    public static final <T1, R> StateFlow<R> mapState(@NotNull StateFlow<? extends T1> $this$mapState, @NotNull Function1<? super T1, ? extends R> transform) {
        return FlowExtensionsKt__StateFlowExtensionsKt.mapState($this$mapState, transform);
    }

    /**
     * Unlike mapState, transform returns a whole StateFlow for each source value, and the result
     * is a single StateFlow of R.
     */
    @NotNull
    public static final <T1, R> StateFlow<R> flatMapState(@NotNull StateFlow<? extends T1> $this$flatMapState,
                                                          @NotNull Function1<? super T1, ? extends StateFlow<? extends R>> transform) {
        return FlowExtensionsKt__StateFlowExtensionsKt.flatMapState($this$flatMapState, transform);
    }

    /**
     * StateFlow overload of onChange with no initial argument, since a StateFlow always holds a
     * current value; operation again takes two T values and suspends.
     */
    @Nullable
    public static final <T> Object onChange(@NotNull StateFlow<? extends T> $this$onChange,
                                            @NotNull Function3<? super T, ? super T, ? super Continuation<? super Unit>, ? extends Object> operation,
                                            @NotNull Continuation<? super Unit> $completion) {
        return FlowExtensionsKt__StateFlowExtensionsKt.onChange($this$onChange, operation, $completion);
    }


}
