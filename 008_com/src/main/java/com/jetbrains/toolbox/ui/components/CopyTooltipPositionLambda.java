/*
 * A layout callback that records a window-relative position. Each time it receives
 * LayoutCoordinates, it converts them with positionInWindow and passes the resulting Offset, with
 * the popup position state, to CopyToClipboardButtonKt.CopyTooltip_KVH2U2I$lambda$12.
 */
package com.jetbrains.toolbox.ui.components;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.layout.LayoutCoordinates;
import androidx.compose.ui.layout.LayoutCoordinatesKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

final class CopyTooltipPositionLambda extends Lambda implements Function1 {
    final MutableState<Offset> $popupPosition$delegate;

    CopyTooltipPositionLambda(MutableState<Offset> mutableState) {
        super(1);
        this.$popupPosition$delegate = mutableState;
    }

    public final void invoke(@NotNull LayoutCoordinates layoutCoordinates) {
        CopyToClipboardButtonKt.CopyTooltip_KVH2U2I$lambda$12(this.$popupPosition$delegate,
                LayoutCoordinatesKt.positionInWindow(layoutCoordinates));
    }

    @Override
    public Object invoke(Object p1) {
        // Casts the generic argument to LayoutCoordinates, which throws ClassCastException
        // otherwise, and always returns Unit.
        invoke((LayoutCoordinates) p1);
        return Unit.INSTANCE;
    }
}
