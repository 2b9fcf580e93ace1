/*
 * Runs the same hide-if-not-hovered check as CopyTooltipPointerEventLambda, with identical fields,
 * constructor order and body. On each pointer event it offsets the event position by the stored
 * popup position and hands the result to CopyTooltip_KVH2U2I$hideIfNotHovered. The two bodies
 * match line for line, so changing the hover rule in only one makes the handlers behave
 * differently.
 */
package com.jetbrains.toolbox.ui.components;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.input.pointer.AwaitPointerEventScope;
import androidx.compose.ui.input.pointer.PointerEvent;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import kotlinx.coroutines.Job;

import org.jetbrains.annotations.NotNull;

final class CopyTooltipSecondPointerEventLambda extends Lambda implements Function2 {
    final String $defaultTooltipText;
    final MutableState<Rect> $parentBounds$delegate;
    final MutableState<Offset> $popupPosition$delegate;
    final MutableState<Job> $showingJob$delegate;
    final MutableState<Boolean> $showingTooltip$delegate;
    final MutableState<String> $tooltipText$delegate;

    /**
     * The arguments arrive as popup position, parent bounds, default text, job, showing flag, then
     * text. Since most of them are MutableState, the compiler cannot catch a swapped pair.
     */
    CopyTooltipSecondPointerEventLambda(MutableState<Offset> mutableState, MutableState<Rect> mutableState2, String str, MutableState<Job> mutableState3, MutableState<Boolean> mutableState4, MutableState<String> mutableState5) {
        super(2);
        this.$popupPosition$delegate = mutableState;
        this.$parentBounds$delegate = mutableState2;
        this.$defaultTooltipText = str;
        this.$showingJob$delegate = mutableState3;
        this.$showingTooltip$delegate = mutableState4;
        this.$tooltipText$delegate = mutableState5;
    }

    public final void invoke(@NotNull AwaitPointerEventScope awaitPointerEventScope, @NotNull PointerEvent pointerEvent) {
        // The sum is taken on every event. A popup at (0, 0) leaves the event position unchanged,
        // so any stored offset shifts the point that is tested against the parent bounds.
        CopyToClipboardButtonKt.CopyTooltip_KVH2U2I$hideIfNotHovered(this.$parentBounds$delegate, this.$defaultTooltipText, this.$showingJob$delegate, this.$showingTooltip$delegate, this.$tooltipText$delegate, Offset.plus_MK_Hz9U(CopyToClipboardButtonKt.CopyTooltip_KVH2U2I$lambda$11(this.$popupPosition$delegate), CopyToClipboardButtonKt.getPosition(pointerEvent)));
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        // Delegates to the typed overload after casting, ignores nothing but the scope's contents,
        // and returns Unit.
        invoke((AwaitPointerEventScope) p1, (PointerEvent) p2);
        return Unit.INSTANCE;
    }
}
