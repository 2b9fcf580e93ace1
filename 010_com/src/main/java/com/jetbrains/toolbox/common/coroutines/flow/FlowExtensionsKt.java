/*
 * Gives Java-visible static entry points for coroutine Flow helpers. Each one forwards its
 * arguments unchanged to a same-named method in one of four helper classes and returns that
 * result. The first parameter, receiver, is the flow the helper acts on. Methods taking a
 * Continuation are suspend functions: callers pass a continuation last and get back either the
 * result or a suspension marker, so they must be driven from coroutine code. No state is kept
 * here.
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

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FlowExtensionsKt {

  // The combineStates overloads take two to six state flows plus a transform whose arity matches,
  // and all route to the same helper class. Adding another arity means adding both the overload
  // here and its target.
  @NotNull
  @SuppressWarnings({"unchecked", "deprecation"})
  public static final <T1, T2, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> receiver, @NotNull StateFlow<? extends T2> flow, @NotNull Function2<? super T1, ? super T2, ? extends R> transform) {
    return FlowExtensionsKt__CombineStatesKt.combineStates(receiver, flow, transform);
  }

  @NotNull
  @SuppressWarnings({"unchecked", "deprecation"})
  public static final <T1, T2, T3, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> receiver, @NotNull StateFlow<? extends T2> flow, @NotNull StateFlow<? extends T3> flow2, @NotNull Function3<? super T1, ? super T2, ? super T3, ? extends R> transform) {
    return FlowExtensionsKt__CombineStatesKt.combineStates(receiver, flow, flow2, transform);
  }

  @NotNull
  @SuppressWarnings({"unchecked", "deprecation"})
  public static final <T1, T2, T3, T4, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> receiver, @NotNull StateFlow<? extends T2> flow, @NotNull StateFlow<? extends T3> flow2, @NotNull StateFlow<? extends T4> flow3, @NotNull Function4<? super T1, ? super T2, ? super T3, ? super T4, ? extends R> transform) {
    return FlowExtensionsKt__CombineStatesKt.combineStates(receiver, flow, flow2, flow3, transform);
  }

  @NotNull
  @SuppressWarnings({"unchecked", "deprecation"})
  public static final <T1, T2, T3, T4, T5, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> receiver, @NotNull StateFlow<? extends T2> flow, @NotNull StateFlow<? extends T3> flow2, @NotNull StateFlow<? extends T4> flow3, @NotNull StateFlow<? extends T5> flow4, @NotNull Function5<? super T1, ? super T2, ? super T3, ? super T4, ? super T5, ? extends R> transform) {
    return FlowExtensionsKt__CombineStatesKt.combineStates(receiver, flow, flow2, flow3, flow4, transform);
  }

  @NotNull
  @SuppressWarnings({"unchecked", "deprecation"})
  public static final <T1, T2, T3, T4, T5, T6, R> StateFlow<R> combineStates(@NotNull StateFlow<? extends T1> receiver, @NotNull StateFlow<? extends T2> flow, @NotNull StateFlow<? extends T3> flow2, @NotNull StateFlow<? extends T4> flow3, @NotNull StateFlow<? extends T5> flow4, @NotNull StateFlow<? extends T6> flow5, @NotNull Function6<? super T1, ? super T2, ? super T3, ? super T4, ? super T5, ? super T6, ? extends R> transform) {
    return FlowExtensionsKt__CombineStatesKt.combineStates(receiver, flow, flow2, flow3, flow4, flow5, transform);
  }

  // Unlike the StateFlow overload further down, this one takes an explicit initialValue, and the
  // callback receives two values of type T.
  @Nullable
  public static final <T> Object onChange(@NotNull Flow<? extends T> receiver, T initialValue, @NotNull Function3<? super T, ? super T, ? super Continuation<? super Unit>, ? extends Object> onChange, @NotNull Continuation<? super Unit> $completion) {
    return FlowExtensionsKt__FlowExtensionsKt.onChange(receiver, initialValue, onChange, $completion);
  }

  // getAndUpdateInPlace is not a suspend function: it works on a MutableStateFlow holding a
  // List<T>, takes an update function and a Boolean predicate over elements, and returns a
  // nullable T.
  @Nullable
  @SuppressWarnings({"unchecked", "deprecation"})
  public static final <T> T getAndUpdateInPlace(@NotNull MutableStateFlow<List<T>> receiver, @SuppressWarnings({"unchecked", "deprecation"}) @NotNull Function1<? super T, ? extends T> update, @NotNull Function1<? super T, Boolean> predicate) {
    return FlowExtensionsKt__MutableStateFlowExtensionsKt.getAndUpdateInPlace(receiver, update, predicate);
  }

  // firstNotNull suspends, and its Object return type carries either the value of type T or the
  // suspension marker.
  @Nullable
  public static final <T> Object firstNotNull(@NotNull StateFlow<? extends T> receiver, @NotNull Continuation<? super T> $completion) {
    return FlowExtensionsKt__StateFlowExtensionsKt.firstNotNull(receiver, $completion);
  }

  // mapState is the single-flow counterpart of combineStates, taking one state flow and a
  // one-argument transform and returning a StateFlow<R>.
  @NotNull
  @SuppressWarnings({"unchecked", "deprecation"})
  public static final <T1, R> StateFlow<R> mapState(@NotNull StateFlow<? extends T1> receiver, @NotNull Function1<? super T1, ? extends R> transform) {
    return FlowExtensionsKt__StateFlowExtensionsKt.mapState(receiver, transform);
  }

  // The StateFlow overload of onChange has no initialValue parameter and delegates to the
  // StateFlow helper class rather than the general Flow one.
  @Nullable
  public static final <T> Object onChange(@NotNull StateFlow<? extends T> receiver, @NotNull Function3<? super T, ? super T, ? super Continuation<? super Unit>, ? extends Object> onChange, @NotNull Continuation<? super Unit> $completion) {
    return FlowExtensionsKt__StateFlowExtensionsKt.onChange(receiver, onChange, $completion);
  }
}
