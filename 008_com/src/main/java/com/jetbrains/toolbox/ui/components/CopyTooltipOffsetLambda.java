/*
 * A one-argument callback that, when invoked with an Offset, passes the tooltip text state and the
 * copied-tooltip string to CopyToClipboardButtonKt.CopyTooltip_KVH2U2I$lambda$6. The offset itself
 * is ignored.
 */
package com.jetbrains.toolbox.ui.components;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.geometry.Offset;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class CopyTooltipOffsetLambda extends Lambda implements Function1 {
    final String $copiedTooltipText;
    final MutableState<String> $tooltipText$delegate;

    CopyTooltipOffsetLambda(String str, MutableState<String> mutableState) {
        super(1);
        this.$copiedTooltipText = str;
        this.$tooltipText$delegate = mutableState;
    }

    public final void invoke_k_4lQ0M(long offset) {
        CopyToClipboardButtonKt.CopyTooltip_KVH2U2I$lambda$6(this.$tooltipText$delegate, this.$copiedTooltipText);
    }

    @Override
    public Object invoke(Object p1) {
        // Unwraps the boxed Offset to its long value before delegating. A non-Offset argument
        // throws ClassCastException.
        invoke_k_4lQ0M(((Offset) p1).unbox_impl());
        return Unit.INSTANCE;
    }
}
