/*
 * Holds four prebuilt composable bodies as static fields, each created once when the class loads
 * and returned unchanged by its getter on the shared INSTANCE. Three of them take only a Composer
 * and change flags, while one also takes a Modifier and hands it to an icon. Every body follows
 * one order: record source information, ask the composer whether to run, open a trace event if
 * tracing is on, draw, close the trace, or else skip to the group end. Two of the bodies read the
 * I18n composition local to translate their text.
 */
package com.jetbrains.toolbox.ui.components.tools;

import androidx.compose.material.ContentColorKt;
import androidx.compose.material.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.CompositionLocal;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Color;

import com.jetbrains.toolbox.desktop.hotkeys.Hotkey;
import com.jetbrains.toolbox.desktop.hotkeys.HotkeyKt;
import com.jetbrains.toolbox.desktop.input.InputKey;
import com.jetbrains.toolbox.i18n.gettext.I18n;
import com.jetbrains.toolbox.platform.images.GenericImageKeys;
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys;
import com.jetbrains.toolbox.ui.CommonLocalsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.crystal.IconKt;
import org.jetbrains.crystal.dragAndDrop.ReorderableColumnKt;
import org.jetbrains.crystal.geometry.UnitKt;
import org.jetbrains.crystal.hotkeys.HotkeyTooltipKt;
import org.jetbrains.crystal.theme.CrystalPalette;
import org.jetbrains.crystal.ThemeColor;

// Shared instances of the constant composable lambdas used in Tool.kt.
public final class ComposableSingletons$ToolKt {
    @NotNull
    public static final ComposableSingletons$ToolKt INSTANCE = new ComposableSingletons$ToolKt();
    /**
     * Draws the error image in the red status color of the palette; the red is read through
     * getCurrent with the composer each time the body runs, not fixed when the field is built.
     */
    @NotNull
    private static Function2<Composer, Integer, Unit> _lambda$_1736816541 = (Function2) ComposableLambdaKt.composableLambdaInstance(-1736816541, false, new Function2<Composer, Integer, Unit>() {
        @Override
        public Unit invoke(Composer composer, Integer $changed) {
            ComposerKt.sourceInformation(composer, "C389@16817L7,385@16683L148:Tool.kt#qrpxgj");
            // The low two bits of $changed decide whether skipping is possible: with $changed = 2,
            // (2 & 3) != 2 is false, so the composer may skip; with 0 or 3 it is true and the body
            // runs.
            if (composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-1736816541, $changed, -1, "com.jetbrains.toolbox.ui.components.tools.ComposableSingletons$ToolKt.lambda$-1736816541.<anonymous> (Tool.kt:385)");
                }
                IconKt.Icon_JCyEnZY(GenericImageKeys.INSTANCE.getError(), null, UnitKt.getUnit(2), null, CrystalPalette.Statuses.INSTANCE.getRed().getCurrent(composer, ThemeColor.$stable), UnitKt.getUnit(3), null, composer, 0, 74);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
            } else {
                // When the composer declines to run, jumping to the group end keeps the earlier
                // output in place instead of leaving the group empty.
                composer.skipToGroupEnd();
            }
            return Unit.INSTANCE;
        }
    });
    /**
     * Draws the AI assistant image in the surrounding content color, with its size and placement
     * left to the modifier the caller passes.
     */
    @NotNull
    private static Function3<Modifier, Composer, Integer, Unit> _lambda$_1434195689 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1434195689, false, new Function3<Modifier, Composer, Integer, Unit>() {
        @Override
        public Unit invoke(Modifier modifier, Composer composer, Integer $changed) {
            // A null modifier throws here, before anything is recorded in the composition.
            Intrinsics.checkNotNullParameter(modifier, "modifier");
            ComposerKt.sourceInformation(composer, "CN(modifier)533@21697L7,530@21553L170:Tool.kt#qrpxgj");
            // $dirty begins as the caller's flags; if bits 2 and 4 (mask 6) are both clear, the
            // caller gave no answer about modifier, so the composer compares it with the last
            // value and sets 4 if it differs or 2 if it is the same.
            int $dirty = $changed;
            if (($changed & 6) == 0) {
                $dirty |= composer.changed(modifier) ? 4 : 2;
            }
            // Only a masked value of exactly 18 (bits 2 and 16 set, bit 1 clear) passes false; for
            // example $dirty = 2 gives 2, which is not 18, so the body runs.
            if (composer.shouldExecute(($dirty & 0x13) != 18, $dirty & 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-1434195689, $dirty, -1, "com.jetbrains.toolbox.ui.components.tools.ComposableSingletons$ToolKt.lambda$-1434195689.<anonymous> (Tool.kt:530)");
                }
                // The content color comes from the composition local at this point in the tree, so
                // the icon takes whatever color its enclosing content sets.
                CompositionLocal localContentColor = (CompositionLocal) ContentColorKt.getLocalContentColor();
                ComposerKt.sourceInformationMarkerStart(composer, 2023513938, "CC(<get-current>):CompositionLocal.kt#9igjgp");
                Object contentColor = composer.consume(localContentColor);
                ComposerKt.sourceInformationMarkerEnd(composer);
                // Shifting $dirty left by 9 and masking with 0x1c00 moves the modifier's change
                // bits into the slot for Icon's fourth argument; for example 4 becomes 0x800.
                IconKt.Icon_JCyEnZY(JetBrainsImageKeys.INSTANCE.getAiAssistant(), null, 0.0f, modifier, ((Color) contentColor).unbox_impl(), 0.0f, null, composer, 0x1c00 & $dirty << 9, 102);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
            } else {
                composer.skipToGroupEnd();
            }
            return Unit.INSTANCE;
        }
    });
    /**
     * Shows a tooltip labelled with the translated "Reorder", listing two hotkeys.
     */
    @NotNull
    private static Function2<Composer, Integer, Unit> lambda$129888484 = (Function2) ComposableLambdaKt.composableLambdaInstance(129888484, false, new Function2<Composer, Integer, Unit>() {
        @Override
        public Unit invoke(Composer composer, Integer $changed) {
            ComposerKt.sourceInformation(composer, "C868@33224L7,868@33200L77:Tool.kt#qrpxgj");
            if (composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(129888484, $changed, -1, "com.jetbrains.toolbox.ui.components.tools.ComposableSingletons$ToolKt.lambda$129888484.<anonymous> (Tool.kt:868)");
                }
                CompositionLocal localI18n = (CompositionLocal) CommonLocalsKt.getLocalI18n();
                ComposerKt.sourceInformationMarkerStart(composer, 2023513938, "CC(<get-current>):CompositionLocal.kt#9igjgp");
                Object i18n = composer.consume(localI18n);
                ComposerKt.sourceInformationMarkerEnd(composer);
                // The I18n object from the composition local translates the key, so the label
                // follows whichever I18n the tree provides.
                String text = ((I18n) i18n).tr("Reorder");
                // The first hotkey is the drag-up binding from the reorderable column, and the
                // second is built from the Down key, with its other argument left at its default.
                Hotkey[] hotkeyArr = {ReorderableColumnKt.getDragUp(), HotkeyKt.Hotkey_jBvaZBI$default(InputKey.Companion.getDown_JStblYU(), null, 2, null)};
                HotkeyTooltipKt.HotkeyTooltip(text, hotkeyArr, composer, 0);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
            } else {
                composer.skipToGroupEnd();
            }
            return Unit.INSTANCE;
        }
    });
    /**
     * Shows the translated "Opening…" text, using the I18n object read from the composition local.
     */
    @NotNull
    private static Function2<Composer, Integer, Unit> _lambda$_831791984 = (Function2) ComposableLambdaKt.composableLambdaInstance(-831791984, false, new Function2<Composer, Integer, Unit>() {
        @Override
        public Unit invoke(Composer composer, Integer $changed) {
            ComposerKt.sourceInformation(composer, "C1642@58343L7,1642@58328L38:Tool.kt#qrpxgj");
            if (composer.shouldExecute(($changed & 3) != 2, $changed & 1)) {
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-831791984, $changed, -1, "com.jetbrains.toolbox.ui.components.tools.ComposableSingletons$ToolKt.lambda$-831791984.<anonymous> (Tool.kt:1642)");
                }
                CompositionLocal localI18n = (CompositionLocal) CommonLocalsKt.getLocalI18n();
                ComposerKt.sourceInformationMarkerStart(composer, 2023513938, "CC(<get-current>):CompositionLocal.kt#9igjgp");
                Object i18n = composer.consume(localI18n);
                ComposerKt.sourceInformationMarkerEnd(composer);
                // Every argument after the text is left at its default, so the text takes its
                // style from the surrounding composition.
                TextKt.Text__4IGK_g(((I18n) i18n).tr("Opening\u2026"), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
            } else {
                composer.skipToGroupEnd();
            }
            return Unit.INSTANCE;
        }
    });

    /**
     * Each getter returns the one static instance, so every call site shares the same lambda
     * object and no new one is made per call.
     */
    @NotNull
    public final Function2<Composer, Integer, Unit> getLambda$_1736816541$ui() {
        return _lambda$_1736816541;
    }

    @NotNull
    public final Function3<Modifier, Composer, Integer, Unit> getLambda$_1434195689$ui() {
        return _lambda$_1434195689;
    }

    @NotNull
    public final Function2<Composer, Integer, Unit> getLambda$129888484$ui() {
        return lambda$129888484;
    }

    @NotNull
    public final Function2<Composer, Integer, Unit> getLambda$_831791984$ui() {
        return _lambda$_831791984;
    }
}
