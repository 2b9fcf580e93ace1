/*
 * Holds the KitchenSink composable lambdas as fields of a Kotlin object, so each wrapper is
 * created once, when the object is first accessed, and the same instance is reused in every
 * composition. Each field wraps a short forwarding block in composableLambdaInstance with a fixed
 * group key and tracked set to false. It then casts the result to the plain function type the call
 * site expects. Each block hands its scope or value, the Composer and the changed bitmask
 * unchanged to the matching KitchenSinkLambdaN function, where the actual content lives. Fields
 * initialize in declaration order and none reads another, so reordering them changes nothing.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

// Composable lambdas of KitchenSink, each wrapped once under its Compose group key.
@Suppress("UNCHECKED_CAST")
public object `ComposableSingletons$KitchenSinkKt` {
  /**
   * Column content for KitchenSinkLambda1. The cast narrows the ComposableLambda, which implements
   * the function interfaces of many arities, to the three-argument shape a ColumnScope content
   * slot takes.
   */
  internal var lambda_1: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(1339158352, false) { scope: ColumnScope, composer: Composer, changed: Int ->
        KitchenSinkLambda1(scope, composer, changed)
      } as Function3<ColumnScope, Composer, Int, Unit>
  /**
   * Has no receiver: only the Composer and the changed bitmask reach KitchenSinkLambda2, so it
   * fits any plain composable slot with no layout scope.
   */
  internal var lambda_2: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1277377938, false) { composer: Composer, changed: Int ->
        KitchenSinkLambda2(composer, changed)
      } as Function2<Composer, Int, Unit>
  /**
   * The key starts the restart group this content runs in. Giving it a different key makes Compose
   * treat the content as a new group, so state remembered inside KitchenSinkLambda3 would start
   * fresh.
   */
  internal var lambda_3: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-918702163, false) { scope: ColumnScope, composer: Composer, changed: Int ->
        KitchenSinkLambda3(scope, composer, changed)
      } as Function3<ColumnScope, Composer, Int, Unit>
  /**
   * Because tracked is false, the wrapper records no reads that would invalidate callers if its
   * block were swapped. The block here is a fixed forwarder, so there is nothing to invalidate.
   */
  internal var lambda_4: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-980482577, false) { composer: Composer, changed: Int ->
        KitchenSinkLambda4(composer, changed)
      } as Function2<Composer, Int, Unit>
  /**
   * The RowScope receiver lets KitchenSinkLambda5 use Row-only modifiers such as weight and
   * vertical align against the Row that invokes it.
   */
  internal var lambda_5: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(807153573, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda5(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Takes a Dp value instead of a layout scope. Dp is an inline value class over Float, so it
   * travels boxed through the generic Function3 and is unboxed at the parameter before reaching
   * KitchenSinkLambda6.
   */
  internal var lambda_6: Function3<Dp, Composer, Int, Unit> =
      composableLambdaInstance(-1446033571, false) { value: Dp, composer: Composer, changed: Int ->
        KitchenSinkLambda6(value, composer, changed)
      } as Function3<Dp, Composer, Int, Unit>
  /**
   * Row content. The changed bits come from the caller and tell KitchenSinkLambda7 which arguments
   * are known unchanged, so it can skip work.
   */
  internal var lambda_7: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(42883586, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda7(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row body for KitchenSinkLambda8. The receiver is passed through rather than created anew, so
   * any weight or align it applies resolves against the enclosing Row.
   */
  internal var lambda_8: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1876198606, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda8(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Column slot routed to KitchenSinkLambda9. The ColumnScope receiver exposes weight and
   * horizontal align to the body.
   */
  internal var lambda_9: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(1748868507, false) { scope: ColumnScope, composer: Composer, changed: Int ->
        KitchenSinkLambda9(scope, composer, changed)
      } as Function3<ColumnScope, Composer, Int, Unit>
  /**
   * Row content forwarded as it arrives to KitchenSinkLambda10. The wrapper adds nothing but its
   * restart group.
   */
  internal var lambda_10: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(2130588013, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda10(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row content for KitchenSinkLambda11, with its own key literal, so its slot-table identity
   * stays apart from its neighbours.
   */
  internal var lambda_11: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1909989876, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda11(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row body for KitchenSinkLambda12. The Int is the changed bitmask, not an index or a count, and
   * must be passed on untouched.
   */
  internal var lambda_12: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(221466917, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda12(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Column body for KitchenSinkLambda13. Its declared ColumnScope type must match the parameter it
   * is handed to, or the call site fails to type-check.
   */
  internal var lambda_13: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-2037319975, false) { scope: ColumnScope, composer: Composer, changed: Int ->
        KitchenSinkLambda13(scope, composer, changed)
      } as Function3<ColumnScope, Composer, Int, Unit>
  /**
   * Row content delegated to KitchenSinkLambda14.
   */
  internal var lambda_14: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1655600469, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda14(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row content for KitchenSinkLambda15. ComposableLambda declares an Any? result, and the cast to
   * a Unit result holds because the forwarding block returns Unit.
   */
  internal var lambda_15: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(475856324, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda15(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Column content delegated to KitchenSinkLambda16.
   */
  internal var lambda_16: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-1782930568, false) { scope: ColumnScope, composer: Composer, changed: Int ->
        KitchenSinkLambda16(scope, composer, changed)
      } as Function3<ColumnScope, Composer, Int, Unit>
  /**
   * Row slot for KitchenSinkLambda17. Generic type arguments are erased at runtime, so this cast
   * is unchecked, which is what the Suppress on the object silences.
   */
  internal var lambda_17: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1401211062, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda17(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row slot for KitchenSinkLambda18.
   */
  internal var lambda_18: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(730245731, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda18(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Column slot for KitchenSinkLambda19. The wrapper carries only its key and block, so one
   * instance can serve every place that renders it.
   */
  internal var lambda_19: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-1528541161, false) { scope: ColumnScope, composer: Composer, changed: Int ->
        KitchenSinkLambda19(scope, composer, changed)
      } as Function3<ColumnScope, Composer, Int, Unit>
  /**
   * Row slot for KitchenSinkLambda20. The scope argument belongs to whichever Row invokes it, so
   * the same instance works under different rows.
   */
  internal var lambda_20: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1146821655, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda20(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Forwards the Row scope, the Composer and the change bits to KitchenSinkLambda21.
   */
  internal var lambda_21: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(984635138, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda21(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Column content for KitchenSinkLambda22.
   */
  internal var lambda_22: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-1274151754, false) { scope: ColumnScope, composer: Composer, changed: Int ->
        KitchenSinkLambda22(scope, composer, changed)
      } as Function3<ColumnScope, Composer, Int, Unit>
  /**
   * Row content for KitchenSinkLambda23.
   */
  internal var lambda_23: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-892432248, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda23(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Receiver-less composable for KitchenSinkLambda24. It can be passed wherever a no-argument
   * composable lambda is accepted.
   */
  internal var lambda_24: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-465486913, false) { composer: Composer, changed: Int ->
        KitchenSinkLambda24(composer, changed)
      } as Function2<Composer, Int, Unit>
  /**
   * Another receiver-less composable, forwarding to KitchenSinkLambda25.
   */
  internal var lambda_25: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1455454794, false) { composer: Composer, changed: Int ->
        KitchenSinkLambda25(composer, changed)
      } as Function2<Composer, Int, Unit>
  /**
   * Row body for KitchenSinkLambda26. Callers get the same instance on every composition, so a
   * check of this parameter for change sees it as equal and lets them skip.
   */
  internal var lambda_26: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1239024545, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda26(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Column body for KitchenSinkLambda27.
   */
  internal var lambda_27: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-1019762347, false) { scope: ColumnScope, composer: Composer, changed: Int ->
        KitchenSinkLambda27(scope, composer, changed)
      } as Function3<ColumnScope, Composer, Int, Unit>
  /**
   * Row content routed to KitchenSinkLambda28.
   */
  internal var lambda_28: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-638042841, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda28(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row content routed to KitchenSinkLambda29.
   */
  internal var lambda_29: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-383653434, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda29(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row content routed to KitchenSinkLambda30. Its restart group lets it re-run alone when state
   * read inside it changes.
   */
  internal var lambda_30: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(101661852, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda30(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row content routed to KitchenSinkLambda31.
   */
  internal var lambda_31: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(356051259, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda31(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row content routed to KitchenSinkLambda32.
   */
  internal var lambda_32: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(610440666, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda32(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row content routed to KitchenSinkLambda33.
   */
  internal var lambda_33: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(864830073, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda33(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Takes a Modifier as its first argument and hands it untouched to KitchenSinkLambda34, so any
   * sizing or padding the caller chains onto it arrives as built.
   */
  internal var lambda_34: Function3<Modifier, Composer, Int, Unit> =
      composableLambdaInstance(335947153, false) { modifier: Modifier, composer: Composer, changed: Int ->
        KitchenSinkLambda34(modifier, composer, changed)
      } as Function3<Modifier, Composer, Int, Unit>
  /**
   * Row body for KitchenSinkLambda35.
   */
  internal var lambda_35: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1119219480, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda35(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row body for KitchenSinkLambda36.
   */
  internal var lambda_36: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1373608887, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda36(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row body for KitchenSinkLambda37.
   */
  internal var lambda_37: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1627998294, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda37(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Scope-free composable for KitchenSinkLambda38.
   */
  internal var lambda_38: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1579928227, false) { composer: Composer, changed: Int ->
        KitchenSinkLambda38(composer, changed)
      } as Function2<Composer, Int, Unit>
  /**
   * Scope-free composable for KitchenSinkLambda39.
   */
  internal var lambda_39: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1258626014, false) { composer: Composer, changed: Int ->
        KitchenSinkLambda39(composer, changed)
      } as Function2<Composer, Int, Unit>
  /**
   * Scope-free composable for KitchenSinkLambda40. It is cast to the two-argument function shape
   * because it has no receiver.
   */
  internal var lambda_40: Function2<Composer, Int, Unit> =
      composableLambdaInstance(479994270, false) { composer: Composer, changed: Int ->
        KitchenSinkLambda40(composer, changed)
      } as Function2<Composer, Int, Unit>
  /**
   * Scope-free composable for KitchenSinkLambda41.
   */
  internal var lambda_41: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-976418785, false) { composer: Composer, changed: Int ->
        KitchenSinkLambda41(composer, changed)
      } as Function2<Composer, Int, Unit>
  /**
   * Scope-free composable for KitchenSinkLambda42.
   */
  internal var lambda_42: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1755050529, false) { composer: Composer, changed: Int ->
        KitchenSinkLambda42(composer, changed)
      } as Function2<Composer, Int, Unit>
  /**
   * Scope-free composable for KitchenSinkLambda43.
   */
  internal var lambda_43: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1083503712, false) { composer: Composer, changed: Int ->
        KitchenSinkLambda43(composer, changed)
      } as Function2<Composer, Int, Unit>
  /**
   * Row content for KitchenSinkLambda44.
   */
  internal var lambda_44: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1882387701, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda44(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * The BoxScope receiver lets KitchenSinkLambda45 place content with align or matchParentSize
   * relative to the enclosing Box.
   */
  internal var lambda_45: Function3<BoxScope, Composer, Int, Unit> =
      composableLambdaInstance(1569223826, false) { scope: BoxScope, composer: Composer, changed: Int ->
        KitchenSinkLambda45(scope, composer, changed)
      } as Function3<BoxScope, Composer, Int, Unit>
  /**
   * Row content for KitchenSinkLambda46.
   */
  internal var lambda_46: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(2136777108, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda46(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row content for KitchenSinkLambda47.
   */
  internal var lambda_47: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1392975743, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda47(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row content for KitchenSinkLambda48. A negative key is as valid as a positive one, since only
   * equality with the key stored in the slot table matters.
   */
  internal var lambda_48: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1903800781, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda48(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row content for KitchenSinkLambda49.
   */
  internal var lambda_49: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-602201123, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda49(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row content for KitchenSinkLambda50.
   */
  internal var lambda_50: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-347811716, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda50(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row content for KitchenSinkLambda51.
   */
  internal var lambda_51: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-93422309, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda51(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row content for KitchenSinkLambda52.
   */
  internal var lambda_52: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(160967098, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda52(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row content for KitchenSinkLambda53.
   */
  internal var lambda_53: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(415356505, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda53(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row content for KitchenSinkLambda54.
   */
  internal var lambda_54: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(669745912, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda54(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row content for KitchenSinkLambda55.
   */
  internal var lambda_55: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(924135319, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda55(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * No-receiver composable forwarding to KitchenSinkLambda56.
   */
  internal var lambda_56: Function2<Composer, Int, Unit> =
      composableLambdaInstance(461804252, false) { composer: Composer, changed: Int ->
        KitchenSinkLambda56(composer, changed)
      } as Function2<Composer, Int, Unit>
  /**
   * Row body for KitchenSinkLambda57.
   */
  internal var lambda_57: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1178524726, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda57(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * No-receiver composable forwarding to KitchenSinkLambda58.
   */
  internal var lambda_58: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1400590766, false) { composer: Composer, changed: Int ->
        KitchenSinkLambda58(composer, changed)
      } as Function2<Composer, Int, Unit>
  /**
   * Row body for KitchenSinkLambda59.
   */
  internal var lambda_59: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1432914133, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda59(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row body for KitchenSinkLambda60.
   */
  internal var lambda_60: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1687303540, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda60(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * No-receiver composable forwarding to KitchenSinkLambda61.
   */
  internal var lambda_61: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-297194011, false) { composer: Composer, changed: Int ->
        KitchenSinkLambda61(composer, changed)
      } as Function2<Composer, Int, Unit>
  /**
   * No-receiver composable forwarding to KitchenSinkLambda62.
   */
  internal var lambda_62: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-808206170, false) { composer: Composer, changed: Int ->
        KitchenSinkLambda62(composer, changed)
      } as Function2<Composer, Int, Unit>
  /**
   * No-receiver composable forwarding to KitchenSinkLambda63.
   */
  internal var lambda_63: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1319218329, false) { composer: Composer, changed: Int ->
        KitchenSinkLambda63(composer, changed)
      } as Function2<Composer, Int, Unit>
  /**
   * No-receiver composable forwarding to KitchenSinkLambda64.
   */
  internal var lambda_64: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1830230488, false) { composer: Composer, changed: Int ->
        KitchenSinkLambda64(composer, changed)
      } as Function2<Composer, Int, Unit>
  /**
   * No-receiver composable forwarding to KitchenSinkLambda65.
   */
  internal var lambda_65: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1953724649, false) { composer: Composer, changed: Int ->
        KitchenSinkLambda65(composer, changed)
      } as Function2<Composer, Int, Unit>
  /**
   * Row slot for KitchenSinkLambda66.
   */
  internal var lambda_66: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1306064098, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda66(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row slot for KitchenSinkLambda67.
   */
  internal var lambda_67: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1051674691, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda67(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row slot for KitchenSinkLambda68.
   */
  internal var lambda_68: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-797285284, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda68(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Receiver-less content for KitchenSinkLambda69.
   */
  internal var lambda_69: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-167188605, false) { composer: Composer, changed: Int ->
        KitchenSinkLambda69(composer, changed)
      } as Function2<Composer, Int, Unit>
  /**
   * Row slot for KitchenSinkLambda70.
   */
  internal var lambda_70: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-542895877, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda70(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row slot for KitchenSinkLambda71.
   */
  internal var lambda_71: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-288506470, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda71(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row slot for KitchenSinkLambda72.
   */
  internal var lambda_72: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(220272344, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda72(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row slot for KitchenSinkLambda73.
   */
  internal var lambda_73: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-124883594, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda73(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Receiver-less content for KitchenSinkLambda74.
   */
  internal var lambda_74: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1331299164, false) { composer: Composer, changed: Int ->
        KitchenSinkLambda74(composer, changed)
      } as Function2<Composer, Int, Unit>
  /**
   * Row content for KitchenSinkLambda75.
   */
  internal var lambda_75: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(474661751, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda75(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row content for KitchenSinkLambda76.
   */
  internal var lambda_76: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(451716588, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda76(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Row content for KitchenSinkLambda77.
   */
  internal var lambda_77: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-764368157, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda77(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Column content for KitchenSinkLambda78. Like every field here it is an internal var, so code
   * in the same module can reassign it and later reads of the field see the new value.
   */
  internal var lambda_78: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-1457113930, false) { scope: ColumnScope, composer: Composer, changed: Int ->
        KitchenSinkLambda78(scope, composer, changed)
      } as Function3<ColumnScope, Composer, Int, Unit>
  /**
   * Row content for KitchenSinkLambda79.
   */
  internal var lambda_79: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1596392740, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda79(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Receiver-less content for KitchenSinkLambda80.
   */
  internal var lambda_80: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-18230081, false) { composer: Composer, changed: Int ->
        KitchenSinkLambda80(composer, changed)
      } as Function2<Composer, Int, Unit>
  /**
   * Row content for KitchenSinkLambda81.
   */
  internal var lambda_81: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-337813659, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda81(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Receiver-less content for KitchenSinkLambda82.
   */
  internal var lambda_82: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1444561044, false) { composer: Composer, changed: Int ->
        KitchenSinkLambda82(composer, changed)
      } as Function2<Composer, Int, Unit>
  /**
   * Row content for KitchenSinkLambda83.
   */
  internal var lambda_83: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(2022947238, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda83(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Receiver-less content for KitchenSinkLambda84.
   */
  internal var lambda_84: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-489645355, false) { composer: Composer, changed: Int ->
        KitchenSinkLambda84(composer, changed)
      } as Function2<Composer, Int, Unit>
  /**
   * Row content for KitchenSinkLambda85.
   */
  internal var lambda_85: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(88740839, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda85(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Column content for KitchenSinkLambda86.
   */
  internal var lambda_86: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-604004934, false) { scope: ColumnScope, composer: Composer, changed: Int ->
        KitchenSinkLambda86(scope, composer, changed)
      } as Function3<ColumnScope, Composer, Int, Unit>
  /**
   * Row content for KitchenSinkLambda87.
   */
  internal var lambda_87: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1845465560, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda87(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Column content for KitchenSinkLambda88.
   */
  internal var lambda_88: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(-1359361117, false) { scope: ColumnScope, composer: Composer, changed: Int ->
        KitchenSinkLambda88(scope, composer, changed)
      } as Function3<ColumnScope, Composer, Int, Unit>
  /**
   * Row content for KitchenSinkLambda89.
   */
  internal var lambda_89: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-418226364, false) { scope: RowScope, composer: Composer, changed: Int ->
        KitchenSinkLambda89(scope, composer, changed)
      } as Function3<RowScope, Composer, Int, Unit>
  /**
   * Column content for KitchenSinkLambda90, the last field initialized when the object loads.
   */
  internal var lambda_90: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(1953164525, false) { scope: ColumnScope, composer: Composer, changed: Int ->
        KitchenSinkLambda90(scope, composer, changed)
      } as Function3<ColumnScope, Composer, Int, Unit>
}
