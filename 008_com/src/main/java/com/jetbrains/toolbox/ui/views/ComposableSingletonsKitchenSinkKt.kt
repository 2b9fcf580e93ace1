/*
 * Holds one shared wrapper per fixed composable content body of the kitchen sink view, so each
 * call site passes the same object on every composition instead of building a fresh lambda. Each
 * field calls composableLambdaInstance with an integer key, false for the tracked flag and the
 * body's INSTANCE singleton, then casts the result to the function shape its callers invoke. All
 * 85 fields initialize together, in declaration order, the first time any member of the object is
 * read, and none is reassigned afterwards. Callers pass a Composer and an Int bitmask of changed
 * arguments; shapes with a scope or Modifier take that value first.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier

// Shared composable lambda instances for the kitchen sink view, each wrapping a compiled lambda body under a fixed key.
internal object `ComposableSingletons$KitchenSinkKt` {
    /**
     * Function2 here means no receiver: the body takes only the Composer and the changed-bits Int.
     * The key given to composableLambdaInstance is used as the group key when the wrapper runs
     * inside a composition, so keys must stay distinct within this object. Editing a key changes
     * the group identity of that content, and state remembered under the old key is dropped. The
     * cast is unchecked past the Function2 interface because generic arguments are erased, so the
     * declared type must be kept in step with what the body really expects.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-620021274, false, `ComposableSingletons$KitchenSinkKt$1`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * Field numbers and wrapped class suffixes don't line up: lambda_2 wraps $12 while lambda_10
     * wraps $2. Find a body by the class named in the call, not by the field's number. Each suffix
     * from 1 to 85 is used by exactly one field, so no body is shared between two keys and none is
     * left unwrapped.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(529811013, false, `ComposableSingletons$KitchenSinkKt$12`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * This is the first entry shaped as Function3 with a RowScope first. The body receives the
     * RowScope of the Row it is placed in, then the Composer, then the changed mask. lambda_3
     * through lambda_18 all share this shape, so any of them can be handed to a slot that expects
     * RowScope content.
     */
    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(800350616, false, `ComposableSingletons$KitchenSinkKt$23`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(468854081, false, `ComposableSingletons$KitchenSinkKt$34`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The false tracked flag means this wrapper does not record recomposition scopes for later
     * invalidation. That fits a body that is a fixed singleton held in a val and never swapped
     * out. The same flag is passed for every field in the object.
     */
    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-192735392, false, `ComposableSingletons$KitchenSinkKt$45`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-854324865, false, `ComposableSingletons$KitchenSinkKt$56`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1515914338, false, `ComposableSingletons$KitchenSinkKt$67`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2117463485, false, `ComposableSingletons$KitchenSinkKt$78`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Wraps $85, the highest suffix in use, while the last field, lambda_85, wraps $84. This shows
     * the mapping between fields and classes is a reordering, not a fixed offset.
     */
    internal val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1455874012, false, `ComposableSingletons$KitchenSinkKt$85`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * From here to lambda_18 the suffixes run in order from $2 to $10, one per field. Still, don't
     * infer a neighbouring field's body from this run; check the call.
     */
    internal val lambda_10: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(794284539, false, `ComposableSingletons$KitchenSinkKt$2`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_11: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(132695066, false, `ComposableSingletons$KitchenSinkKt$3`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_12: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-528894407, false, `ComposableSingletons$KitchenSinkKt$4`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_13: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(298864655, false, `ComposableSingletons$KitchenSinkKt$5`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-362724818, false, `ComposableSingletons$KitchenSinkKt$6`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_15: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1024314291, false, `ComposableSingletons$KitchenSinkKt$7`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_16: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1685903764, false, `ComposableSingletons$KitchenSinkKt$8`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_17: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1947474059, false, `ComposableSingletons$KitchenSinkKt$9`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_18: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1285884586, false, `ComposableSingletons$KitchenSinkKt$10`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is the first of six entries with a ColumnScope receiver: lambda_19, 63, 64, 75, 83 and
     * 85. Their bodies run with the Column's scope, so Column-only modifiers such as weight along
     * the vertical axis are available to them. Such content can only be passed where a Column slot
     * is expected.
     */
    internal val lambda_19: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(-166784165, false, `ComposableSingletons$KitchenSinkKt$11`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * The run of RowScope entries resumes here after the single ColumnScope entry. It continues
     * through lambda_28, apart from lambda_25.
     */
    internal val lambda_20: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(624295113, false, `ComposableSingletons$KitchenSinkKt$13`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_21: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-37294360, false, `ComposableSingletons$KitchenSinkKt$14`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_22: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-698883833, false, `ComposableSingletons$KitchenSinkKt$15`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_23: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1360473306, false, `ComposableSingletons$KitchenSinkKt$16`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_24: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1264427472, false, `ComposableSingletons$KitchenSinkKt$17`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is the only entry whose first parameter is a Modifier rather than a layout scope. The
     * caller supplies the Modifier and the body receives it as its first argument before the
     * Composer and the changed mask. As with every field, erasure means the cast can't confirm the
     * body really takes a Modifier.
     */
    internal val lambda_25: Function3<Modifier, Composer, Int, Unit> = composableLambdaInstance(1697978983, false, `ComposableSingletons$KitchenSinkKt$18`.INSTANCE) as Function3<Modifier, Composer, Int, Unit>

    internal val lambda_26: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(602837999, false, `ComposableSingletons$KitchenSinkKt$19`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_27: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-58751474, false, `ComposableSingletons$KitchenSinkKt$20`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_28: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-720340947, false, `ComposableSingletons$KitchenSinkKt$21`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is a receiver-less entry again, called with just a Composer and the changed mask.
     * lambda_29 through lambda_34 form a run of six such Function2 entries.
     */
    internal val lambda_29: Function2<Composer, Int, Unit> = composableLambdaInstance(470347444, false, `ComposableSingletons$KitchenSinkKt$22`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_30: Function2<Composer, Int, Unit> = composableLambdaInstance(356736949, false, `ComposableSingletons$KitchenSinkKt$24`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_31: Function2<Composer, Int, Unit> = composableLambdaInstance(-87636619, false, `ComposableSingletons$KitchenSinkKt$25`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_32: Function2<Composer, Int, Unit> = composableLambdaInstance(-201247114, false, `ComposableSingletons$KitchenSinkKt$26`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_33: Function2<Composer, Int, Unit> = composableLambdaInstance(-645620682, false, `ComposableSingletons$KitchenSinkKt$27`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_34: Function2<Composer, Int, Unit> = composableLambdaInstance(-759231177, false, `ComposableSingletons$KitchenSinkKt$28`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * RowScope content resumes here and runs through lambda_44. The suffix order skips $34, which
     * lambda_4 holds instead.
     */
    internal val lambda_35: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1381930420, false, `ComposableSingletons$KitchenSinkKt$29`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_36: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1062718391, false, `ComposableSingletons$KitchenSinkKt$30`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_37: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2043519893, false, `ComposableSingletons$KitchenSinkKt$31`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_38: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1589857930, false, `ComposableSingletons$KitchenSinkKt$32`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_39: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(928268457, false, `ComposableSingletons$KitchenSinkKt$33`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_40: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(266678984, false, `ComposableSingletons$KitchenSinkKt$35`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_41: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-394910489, false, `ComposableSingletons$KitchenSinkKt$36`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_42: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2064977007, false, `ComposableSingletons$KitchenSinkKt$37`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_43: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1568400816, false, `ComposableSingletons$KitchenSinkKt$38`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_44: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(906811343, false, `ComposableSingletons$KitchenSinkKt$39`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is a lone receiver-less entry between two RowScope runs. Its slot must be one that
     * calls content without a layout scope.
     */
    internal val lambda_45: Function2<Composer, Int, Unit> = composableLambdaInstance(726710599, false, `ComposableSingletons$KitchenSinkKt$40`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * There are two RowScope entries, lambda_46 and lambda_47, before the next run of
     * receiver-less content.
     */
    internal val lambda_46: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(245221870, false, `ComposableSingletons$KitchenSinkKt$41`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_47: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-416367603, false, `ComposableSingletons$KitchenSinkKt$42`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This starts five consecutive Function2 entries, lambda_48 to lambda_52. The suffix $45 is
     * skipped in this run because lambda_5 holds it.
     */
    internal val lambda_48: Function2<Composer, Int, Unit> = composableLambdaInstance(1945352819, false, `ComposableSingletons$KitchenSinkKt$43`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_49: Function2<Composer, Int, Unit> = composableLambdaInstance(2003335092, false, `ComposableSingletons$KitchenSinkKt$44`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_50: Function2<Composer, Int, Unit> = composableLambdaInstance(2061317365, false, `ComposableSingletons$KitchenSinkKt$46`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_51: Function2<Composer, Int, Unit> = composableLambdaInstance(2119299638, false, `ComposableSingletons$KitchenSinkKt$47`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_52: Function2<Composer, Int, Unit> = composableLambdaInstance(-2117685385, false, `ComposableSingletons$KitchenSinkKt$48`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * RowScope content runs from lambda_53 to lambda_60. Suffix $56 is skipped in this run because
     * lambda_6 holds it.
     */
    internal val lambda_53: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1077957076, false, `ComposableSingletons$KitchenSinkKt$49`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_54: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1739546549, false, `ComposableSingletons$KitchenSinkKt$50`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_55: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1893831274, false, `ComposableSingletons$KitchenSinkKt$51`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_56: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1232241801, false, `ComposableSingletons$KitchenSinkKt$52`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_57: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(570652328, false, `ComposableSingletons$KitchenSinkKt$53`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_58: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1099414190, false, `ComposableSingletons$KitchenSinkKt$54`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_59: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1761003663, false, `ComposableSingletons$KitchenSinkKt$55`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_60: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1918994703, false, `ComposableSingletons$KitchenSinkKt$57`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is a single receiver-less entry wedged between RowScope content. Keep its Function2
     * type even though its neighbours take a RowScope.
     */
    internal val lambda_61: Function2<Composer, Int, Unit> = composableLambdaInstance(1919585781, false, `ComposableSingletons$KitchenSinkKt$58`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_62: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1872374160, false, `ComposableSingletons$KitchenSinkKt$59`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Two ColumnScope entries sit side by side here, lambda_63 and lambda_64. Both expect to be
     * placed in a Column slot.
     */
    internal val lambda_63: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(363613313, false, `ComposableSingletons$KitchenSinkKt$60`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>

    internal val lambda_64: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(1874235902, false, `ComposableSingletons$KitchenSinkKt$61`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>

    internal val lambda_65: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(451716588, false, `ComposableSingletons$KitchenSinkKt$62`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This starts five receiver-less entries, lambda_66 to lambda_70. The suffix $67 is missing
     * from the run because lambda_7 holds it.
     */
    internal val lambda_66: Function2<Composer, Int, Unit> = composableLambdaInstance(-1768157492, false, `ComposableSingletons$KitchenSinkKt$63`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_67: Function2<Composer, Int, Unit> = composableLambdaInstance(-995115541, false, `ComposableSingletons$KitchenSinkKt$64`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_68: Function2<Composer, Int, Unit> = composableLambdaInstance(-222073590, false, `ComposableSingletons$KitchenSinkKt$65`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_69: Function2<Composer, Int, Unit> = composableLambdaInstance(550968361, false, `ComposableSingletons$KitchenSinkKt$66`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_70: Function2<Composer, Int, Unit> = composableLambdaInstance(1324010312, false, `ComposableSingletons$KitchenSinkKt$68`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_71: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-764368157, false, `ComposableSingletons$KitchenSinkKt$69`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_72: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1596392740, false, `ComposableSingletons$KitchenSinkKt$70`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is the first of exactly two BoxScope entries, lambda_73 and lambda_74. Their bodies
     * receive the Box's scope, so align and matchParentSize are available to them.
     */
    internal val lambda_73: Function3<BoxScope, Composer, Int, Unit> = composableLambdaInstance(-1842060960, false, `ComposableSingletons$KitchenSinkKt$71`.INSTANCE) as Function3<BoxScope, Composer, Int, Unit>

    internal val lambda_74: Function3<BoxScope, Composer, Int, Unit> = composableLambdaInstance(547257260, false, `ComposableSingletons$KitchenSinkKt$72`.INSTANCE) as Function3<BoxScope, Composer, Int, Unit>

    /**
     * This ColumnScope entry follows the two BoxScope entries. Its position in the list says
     * nothing about where it is placed on screen.
     */
    internal val lambda_75: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(903646967, false, `ComposableSingletons$KitchenSinkKt$73`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>

    internal val lambda_76: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-337813659, false, `ComposableSingletons$KitchenSinkKt$74`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * From lambda_77 to lambda_82 the fields alternate between receiver-less content and RowScope
     * content. Check each type before swapping one field for another at a call site.
     */
    internal val lambda_77: Function2<Composer, Int, Unit> = composableLambdaInstance(1444561044, false, `ComposableSingletons$KitchenSinkKt$75`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_78: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(2022947238, false, `ComposableSingletons$KitchenSinkKt$76`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Suffix $78 is skipped before this point because lambda_8 holds it. This field wraps $77.
     */
    internal val lambda_79: Function2<Composer, Int, Unit> = composableLambdaInstance(-489645355, false, `ComposableSingletons$KitchenSinkKt$77`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_80: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(88740839, false, `ComposableSingletons$KitchenSinkKt$79`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_81: Function2<Composer, Int, Unit> = composableLambdaInstance(-1350815027, false, `ComposableSingletons$KitchenSinkKt$80`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_82: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1845465560, false, `ComposableSingletons$KitchenSinkKt$81`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This ColumnScope entry sits between two RowScope ones. It is the fifth of the six fields
     * with this shape.
     */
    internal val lambda_83: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(1756755963, false, `ComposableSingletons$KitchenSinkKt$82`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>

    /**
     * This RowScope entry wraps $83. It is the last field whose body takes a row scope.
     */
    internal val lambda_84: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(515295337, false, `ComposableSingletons$KitchenSinkKt$83`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is the last field, and the sixth and final ColumnScope entry. It is initialized last,
     * after every other field, when the object is first read.
     */
    internal val lambda_85: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(-1359361117, false, `ComposableSingletons$KitchenSinkKt$84`.INSTANCE) as Function3<ColumnScope, Composer, Int, Unit>
}
