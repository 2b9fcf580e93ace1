/*
 * Holds a fixed set of composable lambda instances that are built once and then shared, so every
 * reader gets the same object each time. Each value is made by composableLambdaInstance from a
 * numeric group key, the flag false and a block object. It is then cast to the function shape its
 * caller expects: no-argument content, RowScope, ColumnScope or BoxScope receiver content, or a
 * function taking a Modifier. The enclosing object is initialized on first access to any member,
 * which creates all of the values at once in declaration order. No value is reassigned after that,
 * so the fields carry no changing state between compositions.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier

// Shared composable lambdas of the kitchen sink view, each wrapped with its fixed composition group key.
internal object `ComposableSingletons$KitchenSinkKt` {
    /**
     * The first argument is the key Compose uses to identify this lambda's group in the
     * composition. The false second argument marks the instance as untracked, so it never
     * registers itself for invalidation. That fits a value that is created once here and never
     * replaced.
     */
    internal val lambda_1: @Composable () -> Unit = composableLambdaInstance(-620021274, false, ComposableSingletonsKitchenSinkKt1) as @Composable () -> Unit
    /**
     * Because this value is the same instance on every read, a composable that receives it as a
     * parameter sees an argument equal to the one it got last time. It can therefore skip
     * recomposing that slot, since the identity of the content never changes between passes.
     */
    internal val lambda_2: @Composable () -> Unit = composableLambdaInstance(529811013, false, ComposableSingletonsKitchenSinkKt12) as @Composable () -> Unit
    /**
     * The cast is checked at runtime only against the erased function interface, so the declared
     * type RowScope.() -> Unit is what callers rely on. A block whose shape did not match would
     * compile here and fail only when the lambda is invoked. RowScope content can use row-specific
     * modifiers such as weight and vertical alignment inside the enclosing row.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit = composableLambdaInstance(800350616, false, ComposableSingletonsKitchenSinkKt23) as @Composable RowScope.() -> Unit
    internal val lambda_4: @Composable RowScope.() -> Unit = composableLambdaInstance(468854081, false, ComposableSingletonsKitchenSinkKt34) as @Composable RowScope.() -> Unit
    internal val lambda_5: @Composable RowScope.() -> Unit = composableLambdaInstance(-192735392, false, ComposableSingletonsKitchenSinkKt45) as @Composable RowScope.() -> Unit
    /**
     * Entries of the same declared type are interchangeable to the type checker. Picking the wrong
     * lambda_ name for a slot still compiles but renders different content, so check the block
     * object an entry wraps before reusing it.
     */
    internal val lambda_6: @Composable RowScope.() -> Unit = composableLambdaInstance(-854324865, false, ComposableSingletonsKitchenSinkKt56) as @Composable RowScope.() -> Unit
    internal val lambda_7: @Composable RowScope.() -> Unit = composableLambdaInstance(-1515914338, false, ComposableSingletonsKitchenSinkKt67) as @Composable RowScope.() -> Unit
    internal val lambda_8: @Composable RowScope.() -> Unit = composableLambdaInstance(2117463485, false, ComposableSingletonsKitchenSinkKt78) as @Composable RowScope.() -> Unit
    internal val lambda_9: @Composable RowScope.() -> Unit = composableLambdaInstance(1455874012, false, ComposableSingletonsKitchenSinkKt89) as @Composable RowScope.() -> Unit
    /**
     * Value names and block names do not line up by number; for example, lambda_10 wraps
     * ComposableSingletonsKitchenSinkKt2. When changing one entry, find its block by exact name
     * rather than by index.
     */
    internal val lambda_10: @Composable RowScope.() -> Unit = composableLambdaInstance(794284539, false, ComposableSingletonsKitchenSinkKt2) as @Composable RowScope.() -> Unit
    internal val lambda_11: @Composable RowScope.() -> Unit = composableLambdaInstance(132695066, false, ComposableSingletonsKitchenSinkKt3) as @Composable RowScope.() -> Unit
    internal val lambda_12: @Composable RowScope.() -> Unit = composableLambdaInstance(-528894407, false, ComposableSingletonsKitchenSinkKt4) as @Composable RowScope.() -> Unit
    internal val lambda_13: @Composable RowScope.() -> Unit = composableLambdaInstance(298864655, false, ComposableSingletonsKitchenSinkKt5) as @Composable RowScope.() -> Unit
    internal val lambda_14: @Composable RowScope.() -> Unit = composableLambdaInstance(-362724818, false, ComposableSingletonsKitchenSinkKt6) as @Composable RowScope.() -> Unit
    internal val lambda_15: @Composable RowScope.() -> Unit = composableLambdaInstance(-1024314291, false, ComposableSingletonsKitchenSinkKt7) as @Composable RowScope.() -> Unit
    internal val lambda_16: @Composable RowScope.() -> Unit = composableLambdaInstance(-1685903764, false, ComposableSingletonsKitchenSinkKt8) as @Composable RowScope.() -> Unit
    internal val lambda_17: @Composable RowScope.() -> Unit = composableLambdaInstance(1947474059, false, ComposableSingletonsKitchenSinkKt9) as @Composable RowScope.() -> Unit
    /**
     * ColumnScope content receives the column scope, which gives the body horizontal alignment and
     * vertical weight. A ColumnScope value cannot be passed where a RowScope slot is expected,
     * which is why its declared type differs from the neighbouring row entries.
     */
    internal val lambda_18: @Composable ColumnScope.() -> Unit = composableLambdaInstance(494805308, false, ComposableSingletonsKitchenSinkKt10) as @Composable ColumnScope.() -> Unit
    internal val lambda_19: @Composable RowScope.() -> Unit = composableLambdaInstance(1285884586, false, ComposableSingletonsKitchenSinkKt11) as @Composable RowScope.() -> Unit
    internal val lambda_20: @Composable RowScope.() -> Unit = composableLambdaInstance(624295113, false, ComposableSingletonsKitchenSinkKt13) as @Composable RowScope.() -> Unit
    internal val lambda_21: @Composable RowScope.() -> Unit = composableLambdaInstance(-37294360, false, ComposableSingletonsKitchenSinkKt14) as @Composable RowScope.() -> Unit
    internal val lambda_22: @Composable RowScope.() -> Unit = composableLambdaInstance(-698883833, false, ComposableSingletonsKitchenSinkKt15) as @Composable RowScope.() -> Unit
    internal val lambda_23: @Composable RowScope.() -> Unit = composableLambdaInstance(-1360473306, false, ComposableSingletonsKitchenSinkKt16) as @Composable RowScope.() -> Unit
    /**
     * This is the only entry that takes a parameter. The caller supplies a Modifier, so size and
     * placement are decided at the call site and the block is expected to apply the modifier it is
     * given. As a composable function type, it also carries the Composer and change-flag arguments
     * that Compose adds at runtime.
     */
    internal val lambda_24: @Composable (Modifier) -> Unit = composableLambdaInstance(-1935398840, false, ComposableSingletonsKitchenSinkKt17) as @Composable (Modifier) -> Unit
    internal val lambda_25: @Composable RowScope.() -> Unit = composableLambdaInstance(1264427472, false, ComposableSingletonsKitchenSinkKt18) as @Composable RowScope.() -> Unit
    internal val lambda_26: @Composable RowScope.() -> Unit = composableLambdaInstance(602837999, false, ComposableSingletonsKitchenSinkKt19) as @Composable RowScope.() -> Unit
    internal val lambda_27: @Composable RowScope.() -> Unit = composableLambdaInstance(-58751474, false, ComposableSingletonsKitchenSinkKt20) as @Composable RowScope.() -> Unit
    /**
     * Plain () -> Unit values like this one fit slots that take content with no receiver. The body
     * cannot use row, column or box scope modifiers and is laid out by whatever container the
     * caller provides.
     */
    internal val lambda_28: @Composable () -> Unit = composableLambdaInstance(1131936917, false, ComposableSingletonsKitchenSinkKt21) as @Composable () -> Unit
    internal val lambda_29: @Composable () -> Unit = composableLambdaInstance(1018326422, false, ComposableSingletonsKitchenSinkKt22) as @Composable () -> Unit
    internal val lambda_30: @Composable () -> Unit = composableLambdaInstance(573952854, false, ComposableSingletonsKitchenSinkKt24) as @Composable () -> Unit
    internal val lambda_31: @Composable () -> Unit = composableLambdaInstance(460342359, false, ComposableSingletonsKitchenSinkKt25) as @Composable () -> Unit
    internal val lambda_32: @Composable () -> Unit = composableLambdaInstance(15968791, false, ComposableSingletonsKitchenSinkKt26) as @Composable () -> Unit
    internal val lambda_33: @Composable () -> Unit = composableLambdaInstance(-97641704, false, ComposableSingletonsKitchenSinkKt27) as @Composable () -> Unit
    /**
     * Reads go through the Kotlin object's single static instance, so fetching a value from a
     * composable is a field load and allocates nothing. The instance is created during JVM class
     * initialization, which the JVM runs once under its own lock. Concurrent first readers
     * therefore wait rather than see a partly built object.
     */
    internal val lambda_34: @Composable RowScope.() -> Unit = composableLambdaInstance(-720340947, false, ComposableSingletonsKitchenSinkKt28) as @Composable RowScope.() -> Unit
    internal val lambda_35: @Composable RowScope.() -> Unit = composableLambdaInstance(1724307864, false, ComposableSingletonsKitchenSinkKt29) as @Composable RowScope.() -> Unit
    internal val lambda_36: @Composable RowScope.() -> Unit = composableLambdaInstance(-1381930420, false, ComposableSingletonsKitchenSinkKt30) as @Composable RowScope.() -> Unit
    internal val lambda_37: @Composable RowScope.() -> Unit = composableLambdaInstance(-2043519893, false, ComposableSingletonsKitchenSinkKt31) as @Composable RowScope.() -> Unit
    internal val lambda_38: @Composable RowScope.() -> Unit = composableLambdaInstance(1589857930, false, ComposableSingletonsKitchenSinkKt32) as @Composable RowScope.() -> Unit
    internal val lambda_39: @Composable RowScope.() -> Unit = composableLambdaInstance(928268457, false, ComposableSingletonsKitchenSinkKt33) as @Composable RowScope.() -> Unit
    internal val lambda_40: @Composable RowScope.() -> Unit = composableLambdaInstance(266678984, false, ComposableSingletonsKitchenSinkKt35) as @Composable RowScope.() -> Unit
    internal val lambda_41: @Composable RowScope.() -> Unit = composableLambdaInstance(-394910489, false, ComposableSingletonsKitchenSinkKt36) as @Composable RowScope.() -> Unit
    internal val lambda_42: @Composable RowScope.() -> Unit = composableLambdaInstance(-2064977007, false, ComposableSingletonsKitchenSinkKt37) as @Composable RowScope.() -> Unit
    internal val lambda_43: @Composable RowScope.() -> Unit = composableLambdaInstance(1568400816, false, ComposableSingletonsKitchenSinkKt38) as @Composable RowScope.() -> Unit
    internal val lambda_44: @Composable () -> Unit = composableLambdaInstance(-874914443, false, ComposableSingletonsKitchenSinkKt39) as @Composable () -> Unit
    internal val lambda_45: @Composable RowScope.() -> Unit = composableLambdaInstance(906811343, false, ComposableSingletonsKitchenSinkKt40) as @Composable RowScope.() -> Unit
    internal val lambda_46: @Composable () -> Unit = composableLambdaInstance(726710599, false, ComposableSingletonsKitchenSinkKt41) as @Composable () -> Unit
    internal val lambda_47: @Composable RowScope.() -> Unit = composableLambdaInstance(245221870, false, ComposableSingletonsKitchenSinkKt42) as @Composable RowScope.() -> Unit
    internal val lambda_48: @Composable RowScope.() -> Unit = composableLambdaInstance(-416367603, false, ComposableSingletonsKitchenSinkKt43) as @Composable RowScope.() -> Unit
    /**
     * Similar-looking types are not interchangeable: a () -> Unit value cannot be passed where
     * RowScope.() -> Unit is expected. Moving an entry to a different kind of slot means changing
     * its declared type, its cast and the shape of its block together.
     */
    internal val lambda_49: @Composable () -> Unit = composableLambdaInstance(1945352819, false, ComposableSingletonsKitchenSinkKt44) as @Composable () -> Unit
    internal val lambda_50: @Composable () -> Unit = composableLambdaInstance(2003335092, false, ComposableSingletonsKitchenSinkKt46) as @Composable () -> Unit
    internal val lambda_51: @Composable () -> Unit = composableLambdaInstance(2061317365, false, ComposableSingletonsKitchenSinkKt47) as @Composable () -> Unit
    internal val lambda_52: @Composable () -> Unit = composableLambdaInstance(2119299638, false, ComposableSingletonsKitchenSinkKt48) as @Composable () -> Unit
    internal val lambda_53: @Composable () -> Unit = composableLambdaInstance(-2117685385, false, ComposableSingletonsKitchenSinkKt49) as @Composable () -> Unit
    internal val lambda_54: @Composable RowScope.() -> Unit = composableLambdaInstance(-1077957076, false, ComposableSingletonsKitchenSinkKt50) as @Composable RowScope.() -> Unit
    internal val lambda_55: @Composable RowScope.() -> Unit = composableLambdaInstance(-1739546549, false, ComposableSingletonsKitchenSinkKt51) as @Composable RowScope.() -> Unit
    internal val lambda_56: @Composable RowScope.() -> Unit = composableLambdaInstance(1893831274, false, ComposableSingletonsKitchenSinkKt52) as @Composable RowScope.() -> Unit
    internal val lambda_57: @Composable RowScope.() -> Unit = composableLambdaInstance(1232241801, false, ComposableSingletonsKitchenSinkKt53) as @Composable RowScope.() -> Unit
    internal val lambda_58: @Composable RowScope.() -> Unit = composableLambdaInstance(570652328, false, ComposableSingletonsKitchenSinkKt54) as @Composable RowScope.() -> Unit
    internal val lambda_59: @Composable RowScope.() -> Unit = composableLambdaInstance(-1099414190, false, ComposableSingletonsKitchenSinkKt55) as @Composable RowScope.() -> Unit
    internal val lambda_60: @Composable RowScope.() -> Unit = composableLambdaInstance(-1761003663, false, ComposableSingletonsKitchenSinkKt57) as @Composable RowScope.() -> Unit
    internal val lambda_61: @Composable RowScope.() -> Unit = composableLambdaInstance(1918994703, false, ComposableSingletonsKitchenSinkKt58) as @Composable RowScope.() -> Unit
    internal val lambda_62: @Composable () -> Unit = composableLambdaInstance(1919585781, false, ComposableSingletonsKitchenSinkKt59) as @Composable () -> Unit
    /**
     * Every entry in this object passes false as the second argument. An entry whose content had
     * to respond to values captured from outside would not fit this pattern of a single,
     * never-replaced instance.
     */
    internal val lambda_63: @Composable RowScope.() -> Unit = composableLambdaInstance(1872374160, false, ComposableSingletonsKitchenSinkKt60) as @Composable RowScope.() -> Unit
    internal val lambda_64: @Composable ColumnScope.() -> Unit = composableLambdaInstance(363613313, false, ComposableSingletonsKitchenSinkKt61) as @Composable ColumnScope.() -> Unit
    internal val lambda_65: @Composable RowScope.() -> Unit = composableLambdaInstance(451716588, false, ComposableSingletonsKitchenSinkKt62) as @Composable RowScope.() -> Unit
    internal val lambda_66: @Composable ColumnScope.() -> Unit = composableLambdaInstance(477092469, false, ComposableSingletonsKitchenSinkKt63) as @Composable ColumnScope.() -> Unit
    internal val lambda_67: @Composable RowScope.() -> Unit = composableLambdaInstance(-764368157, false, ComposableSingletonsKitchenSinkKt64) as @Composable RowScope.() -> Unit
    internal val lambda_68: @Composable () -> Unit = composableLambdaInstance(592603405, false, ComposableSingletonsKitchenSinkKt65) as @Composable () -> Unit
    internal val lambda_69: @Composable () -> Unit = composableLambdaInstance(1365645356, false, ComposableSingletonsKitchenSinkKt66) as @Composable () -> Unit
    internal val lambda_70: @Composable () -> Unit = composableLambdaInstance(2138687307, false, ComposableSingletonsKitchenSinkKt68) as @Composable () -> Unit
    internal val lambda_71: @Composable () -> Unit = composableLambdaInstance(-1383238038, false, ComposableSingletonsKitchenSinkKt69) as @Composable () -> Unit
    internal val lambda_72: @Composable () -> Unit = composableLambdaInstance(-610196087, false, ComposableSingletonsKitchenSinkKt70) as @Composable () -> Unit
    internal val lambda_73: @Composable RowScope.() -> Unit = composableLambdaInstance(1596392740, false, ComposableSingletonsKitchenSinkKt71) as @Composable RowScope.() -> Unit
    internal val lambda_74: @Composable RowScope.() -> Unit = composableLambdaInstance(-337813659, false, ComposableSingletonsKitchenSinkKt72) as @Composable RowScope.() -> Unit
    /**
     * BoxScope content can place children with align or matchParentSize relative to the enclosing
     * box. lambda_75 and the next line are the only entries of this shape.
     */
    internal val lambda_75: @Composable BoxScope.() -> Unit = composableLambdaInstance(1616017826, false, ComposableSingletonsKitchenSinkKt73) as @Composable BoxScope.() -> Unit
    internal val lambda_76: @Composable BoxScope.() -> Unit = composableLambdaInstance(-289631250, false, ComposableSingletonsKitchenSinkKt74) as @Composable BoxScope.() -> Unit
    /**
     * Like the other ColumnScope entries, this one only fits slots whose content is laid out
     * inside a column. Its body can read the column scope but not the row or box ones.
     */
    internal val lambda_77: @Composable ColumnScope.() -> Unit = composableLambdaInstance(-1030559432, false, ComposableSingletonsKitchenSinkKt75) as @Composable ColumnScope.() -> Unit
    internal val lambda_78: @Composable RowScope.() -> Unit = composableLambdaInstance(2022947238, false, ComposableSingletonsKitchenSinkKt76) as @Composable RowScope.() -> Unit
    internal val lambda_79: @Composable RowScope.() -> Unit = composableLambdaInstance(88740839, false, ComposableSingletonsKitchenSinkKt77) as @Composable RowScope.() -> Unit
    internal val lambda_80: @Composable RowScope.() -> Unit = composableLambdaInstance(-1845465560, false, ComposableSingletonsKitchenSinkKt79) as @Composable RowScope.() -> Unit
    internal val lambda_81: @Composable () -> Unit = composableLambdaInstance(-63090857, false, ComposableSingletonsKitchenSinkKt80) as @Composable () -> Unit
    internal val lambda_82: @Composable RowScope.() -> Unit = composableLambdaInstance(515295337, false, ComposableSingletonsKitchenSinkKt81) as @Composable RowScope.() -> Unit
    internal val lambda_83: @Composable RowScope.() -> Unit = composableLambdaInstance(-1418911062, false, ComposableSingletonsKitchenSinkKt82) as @Composable RowScope.() -> Unit
    /**
     * The key here, like every key in this object, is a fixed literal. Swapping keys between two
     * entries, or giving one entry another's key, changes how the runtime matches their groups
     * when the same slot is composed again.
     */
    internal val lambda_84: @Composable ColumnScope.() -> Unit = composableLambdaInstance(-2111656835, false, ComposableSingletonsKitchenSinkKt83) as @Composable ColumnScope.() -> Unit
    internal val lambda_85: @Composable RowScope.() -> Unit = composableLambdaInstance(941849835, false, ComposableSingletonsKitchenSinkKt84) as @Composable RowScope.() -> Unit
    internal val lambda_86: @Composable RowScope.() -> Unit = composableLambdaInstance(-319416326, false, ComposableSingletonsKitchenSinkKt85) as @Composable RowScope.() -> Unit
    internal val lambda_87: @Composable () -> Unit = composableLambdaInstance(-158723898, false, ComposableSingletonsKitchenSinkKt86) as @Composable () -> Unit
    internal val lambda_88: @Composable RowScope.() -> Unit = composableLambdaInstance(869414206, false, ComposableSingletonsKitchenSinkKt87) as @Composable RowScope.() -> Unit
    internal val lambda_89: @Composable () -> Unit = composableLambdaInstance(-899068686, false, ComposableSingletonsKitchenSinkKt88) as @Composable () -> Unit
    internal val lambda_90: @Composable ColumnScope.() -> Unit = composableLambdaInstance(-1593041387, false, ComposableSingletonsKitchenSinkKt90) as @Composable ColumnScope.() -> Unit
    internal val lambda_91: @Composable RowScope.() -> Unit = composableLambdaInstance(-2083637839, false, ComposableSingletonsKitchenSinkKt91) as @Composable RowScope.() -> Unit
    /**
     * The cast on this line targets the no-receiver shape. The block it wraps must therefore take
     * no scope receiver, only the runtime arguments Compose adds to composable functions.
     */
    internal val lambda_92: @Composable () -> Unit = composableLambdaInstance(2017930109, false, ComposableSingletonsKitchenSinkKt92) as @Composable () -> Unit
    internal val lambda_93: @Composable ColumnScope.() -> Unit = composableLambdaInstance(134210947, false, ComposableSingletonsKitchenSinkKt93) as @Composable ColumnScope.() -> Unit
    internal val lambda_94: @Composable RowScope.() -> Unit = composableLambdaInstance(303637205, false, ComposableSingletonsKitchenSinkKt94) as @Composable RowScope.() -> Unit
    /**
     * To add an entry, append another val with its own key, the false flag, a block object and a
     * cast that matches its declared type. No initializer in this object reads another member, so
     * where the new line sits in the declaration order does not change what any value holds.
     */
    internal val lambda_95: @Composable ColumnScope.() -> Unit = composableLambdaInstance(-1359361117, false, ComposableSingletonsKitchenSinkKt95) as @Composable ColumnScope.() -> Unit
}
