/*
 * Holds one instance of each composable lambda the kitchen sink views use, built once through
 * Compose's composableLambdaInstance with an integer key and tracking turned off. Each property
 * wraps a block whose trailing Composer and Int parameters are the caller's composition context
 * and change mask, then casts the result to the matching @Composable function type so it can be
 * passed as a content argument. The receiver types are ColumnScope, RowScope, FlowRowScope and
 * BoxScope content, plus plain no-argument content and lambdas taking a Modifier or an Instant.
 * Every setter is private and the object assigns each property only in its initializer, so
 * repeated reads return the same instance. The one ordering rule is that the object initializes
 * itself on first access.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlinx.datetime.Instant

// Shared composable lambda instances used by the kitchen sink views, keyed by their composition keys.
object `ComposableSingletons$KitchenSinkKt` {

    /**
     * composableLambdaInstance takes the group key first, then the tracked flag, then the block.
     * Here the key is -684635359, the same number the property name carries. The block declares an
     * explicit ColumnScope parameter ahead of Composer and Int because a ColumnScope.() -> Unit
     * composable is invoked at runtime with the receiver first and those two values after it, and
     * the cast on the closing line relies on that shape.
     */
    internal var `lambda$-684635359`: @Composable ColumnScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-684635359, false
        ) { _: ColumnScope, _: Composer, _: Int ->
        } as @Composable ColumnScope.() -> Unit
        /**
         * The setter is private and the object assigns the property nowhere but its initializer,
         * so every reader gets the instance built there. A composable that receives it as an
         * argument therefore sees an equal value on each recomposition, which lets the runtime
         * skip that call when nothing else has changed.
         */
        private set

    internal var `lambda$-655209185`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-655209185, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    /**
     * Each time this lambda is invoked, the runtime starts a restart group under this key. Content
     * rendered through a different key at the same position is then treated as a new group, not as
     * an update of the old one, so swapping one property for another at a call site changes how
     * the runtime matches that content.
     */
    internal var `lambda$-81195788`: @Composable ColumnScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-81195788, false
        ) { _: ColumnScope, _: Composer, _: Int ->
        } as @Composable ColumnScope.() -> Unit
        private set

    /**
     * Keys are plain Int literals. This one, 242119394, is positive; negative ones such as
     * -81195788 above are accepted the same way, since the runtime only compares keys for equality
     * when matching groups.
     */
    internal var `lambda$242119394`: @Composable ColumnScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(242119394, false
        ) { _: ColumnScope, _: Composer, _: Int ->
        } as @Composable ColumnScope.() -> Unit
        private set

    /**
     * The Composer handed to the block is the one from the caller's composition, so anything the
     * block emitted would go into that composition. This is why the value can only be invoked from
     * composable code.
     */
    internal var `lambda$271545568`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(271545568, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    internal var `lambda$1168874147`: @Composable ColumnScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1168874147, false
        ) { _: ColumnScope, _: Composer, _: Int ->
        } as @Composable ColumnScope.() -> Unit
        private set

    internal var `lambda$1198300321`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1198300321, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    /**
     * A RowScope receiver matches the content parameter of Row and similar horizontal layouts in
     * Compose foundation, so this value can be passed straight into such a content slot.
     */
    internal var `lambda$1539478199`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1539478199, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$911631124`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(911631124, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$2103801312`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(2103801312, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    /**
     * This is the only property with a FlowRowScope receiver. FlowRowScope extends RowScope, yet
     * this value cannot go where a RowScope.() -> Unit is expected, because function types are
     * contravariant in their receiver. It fits only content slots that supply a FlowRowScope.
     */
    internal var `lambda$-807175878`: @Composable FlowRowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-807175878, false
        ) { _: FlowRowScope, _: Composer, _: Int ->
        } as @Composable FlowRowScope.() -> Unit
        private set

    internal var `lambda$1429734527`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1429734527, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-1919670888`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1919670888, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    /**
     * The receiver type is part of the value's type, so a ColumnScope lambda fits Column-style
     * content slots but not Row or Box ones. Pick a property by the receiver the target layout
     * supplies.
     */
    internal var `lambda$-529013940`: @Composable ColumnScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-529013940, false
        ) { _: ColumnScope, _: Composer, _: Int ->
        } as @Composable ColumnScope.() -> Unit
        private set

    internal var `lambda$755667742`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(755667742, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$1701229623`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1701229623, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    /**
     * With tracked set to false, the runtime does not register callers as depending on this
     * instance. Replacing its block would therefore not by itself trigger recomposition of those
     * callers. The block here is supplied once, at construction.
     */
    internal var `lambda$-1203080725`: @Composable ColumnScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1203080725, false
        ) { _: ColumnScope, _: Composer, _: Int ->
        } as @Composable ColumnScope.() -> Unit
        private set

    internal var `lambda$81600957`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(81600957, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$1027162838`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1027162838, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-1877147510`: @Composable ColumnScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1877147510, false
        ) { _: ColumnScope, _: Composer, _: Int ->
        } as @Composable ColumnScope.() -> Unit
        private set

    internal var `lambda$-592465828`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-592465828, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$353096053`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(353096053, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$1743753001`: @Composable ColumnScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1743753001, false
        ) { _: ColumnScope, _: Composer, _: Int ->
        } as @Composable ColumnScope.() -> Unit
        private set

    internal var `lambda$-1266532613`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1266532613, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    /**
     * The same () -> Unit type appears under many keys. The type alone does not say which one a
     * view uses; only the key in the property name distinguishes them.
     */
    internal var `lambda$1975360562`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1975360562, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    internal var `lambda$-1024518103`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1024518103, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    internal var `lambda$-320970732`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-320970732, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$1069686216`: @Composable ColumnScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1069686216, false
        ) { _: ColumnScope, _: Composer, _: Int ->
        } as @Composable ColumnScope.() -> Unit
        private set

    internal var `lambda$-1940599398`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1940599398, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    /**
     * Like every property here, this one receives the caller's Composer as an ordinary argument
     * after the RowScope. That argument is how composable code threads the composition context
     * through calls.
     */
    internal var `lambda$1680301113`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1680301113, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-1669104302`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1669104302, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-278447354`: @Composable ColumnScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-278447354, false
        ) { _: ColumnScope, _: Composer, _: Int ->
        } as @Composable ColumnScope.() -> Unit
        private set

    internal var `lambda$1006234328`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1006234328, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-1241329234`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1241329234, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-1915396019`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1915396019, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$1705504492`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1705504492, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$1031437707`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1031437707, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    /**
     * This lambda takes a Modifier as an ordinary first parameter instead of a receiver, so the
     * block's order is Modifier, Composer, Int. The caller supplies a fresh Modifier on each call
     * while the lambda instance itself stays shared.
     */
    internal var `lambda$-1184578912`: @Composable (Modifier) -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1184578912, false
        ) { _: Modifier, _: Composer, _: Int ->
        } as @Composable (Modifier) -> Unit
        private set

    internal var `lambda$357370922`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(357370922, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-316695863`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-316695863, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-990762648`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-990762648, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    /**
     * Six plain content properties follow in a row, under the keys -1461180305, 891677936,
     * -914787664, 1438070577, -368395023 and 1984463218. The runtime opens a separate group per
     * key, so two of them used at the same position are kept apart.
     */
    internal var `lambda$-1461180305`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1461180305, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    internal var `lambda$891677936`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(891677936, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    internal var `lambda$-914787664`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-914787664, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    internal var `lambda$1438070577`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1438070577, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    internal var `lambda$-368395023`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-368395023, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    internal var `lambda$1984463218`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1984463218, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    internal var `lambda$-1664829433`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1664829433, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    /**
     * A BoxScope receiver matches Box content, whose scope provides alignment modifiers such as
     * align. This object declares two BoxScope properties: this one and the one keyed -717493181
     * below.
     */
    internal var `lambda$-43426396`: @Composable BoxScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-43426396, false
        ) { _: BoxScope, _: Composer, _: Int ->
        } as @Composable BoxScope.() -> Unit
        private set

    internal var `lambda$1956071078`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1956071078, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-717493181`: @Composable BoxScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-717493181, false
        ) { _: BoxScope, _: Composer, _: Int ->
        } as @Composable BoxScope.() -> Unit
        private set

    internal var `lambda$1282004293`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1282004293, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$1034866747`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1034866747, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-662563089`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-662563089, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    /**
     * Every RowScope property in this long run has the same shape and differs only in key. The
     * type checker accepts any of them in any RowScope content slot, so choosing between them
     * rests on the key alone.
     */
    internal var `lambda$-1336629874`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1336629874, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-2010696659`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-2010696659, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$1610203852`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1610203852, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$936137067`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(936137067, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$262070282`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(262070282, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-411996503`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-411996503, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-1086063288`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1086063288, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    /**
     * On the JVM, all properties of this object are initialized together when the object is first
     * accessed, so reading any one of them builds them all. Kotlin's rules for object declarations
     * make that initialization run once and be thread-safe.
     */
    internal var `lambda$-425849781`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-425849781, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    internal var `lambda$-1760130073`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1760130073, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$1860770438`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1860770438, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-83796944`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-83796944, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-2108431960`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-2108431960, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    internal var `lambda$-757863729`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-757863729, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-1431930514`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1431930514, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    /**
     * The name contains a dollar sign and may contain a minus sign, which Kotlin accepts only
     * inside backticks, so code in the same module must refer to it with the backticked name.
     * Internal visibility keeps it out of other modules.
     */
    internal var `lambda$2116205780`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(2116205780, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    internal var `lambda$-1134973547`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1134973547, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    internal var `lambda$-91185578`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-91185578, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    internal var `lambda$952602391`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(952602391, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    internal var `lambda$1996390360`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1996390360, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    /**
     * The Int that follows the Composer is the change mask the caller computes. Part of it
     * describes whether the RowScope argument changed since the previous call. The block receives
     * that mask but does not read it.
     */
    internal var `lambda$-2105997299`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-2105997299, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$1514903212`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1514903212, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$840836427`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(840836427, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    /**
     * For example, this property passes 858997236 as its key and its name carries the same number,
     * so searching for a key leads to the property that supplies it.
     */
    internal var `lambda$858997236`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(858997236, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    internal var `lambda$-205969995`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-205969995, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    internal var `lambda$-1270937226`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1270937226, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    internal var `lambda$166769642`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(166769642, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-507297143`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-507297143, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-1855430713`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1855430713, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    /**
     * This lambda takes a kotlinx.datetime Instant as its single argument and is the only property
     * here with one. The block's order is Instant, Composer, Int, and the caller's change mask
     * then also covers that Instant argument.
     */
    internal var `lambda$1567230762`: @Composable (Instant) -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1567230762, false
        ) { _: Instant, _: Composer, _: Int ->
        } as @Composable (Instant) -> Unit
        private set

    internal var `lambda$494969201`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(494969201, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$759195467`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(759195467, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$811625396`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(811625396, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-845380845`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-845380845, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-95005520`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-95005520, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    /**
     * composableLambdaInstance builds the lambda outside any composition and without remember.
     * That is what allows it to sit in a top-level object, whereas composableLambda needs a
     * Composer and is tied to the composition that remembers it.
     */
    internal var `lambda$1792580210`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1792580210, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-1727004421`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1727004421, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$135573969`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(135573969, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-247305999`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-247305999, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    internal var `lambda$910956634`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(910956634, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-1521432272`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1521432272, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-746049607`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-746049607, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$1116528783`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1116528783, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$477499933`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(477499933, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    /**
     * The blocks in this object capture nothing from an enclosing scope and refer only to their
     * own parameters. That is why a single shared instance can serve every call site.
     */
    internal var `lambda$1891911448`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1891911448, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-540477458`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-540477458, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-1179506308`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1179506308, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$234905207`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(234905207, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$2097483597`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(2097483597, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    /**
     * Because the setter is private, other code in the module can only read this instance; it
     * cannot assign a different lambda to the property.
     */
    internal var `lambda$-819768230`: @Composable ColumnScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-819768230, false
        ) { _: ColumnScope, _: Composer, _: Int ->
        } as @Composable ColumnScope.() -> Unit
        private set

    internal var `lambda$440477356`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(440477356, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$1740465091`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1740465091, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$-1806667002`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1806667002, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    /**
     * Three ColumnScope properties follow in a row, under the keys -1751397415, -450026942 and
     * -1508432085. Since they share a type, the type checker treats them as interchangeable, while
     * the runtime keeps them as distinct groups.
     */
    internal var `lambda$-1751397415`: @Composable ColumnScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1751397415, false
        ) { _: ColumnScope, _: Composer, _: Int ->
        } as @Composable ColumnScope.() -> Unit
        private set

    internal var `lambda$-450026942`: @Composable ColumnScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-450026942, false
        ) { _: ColumnScope, _: Composer, _: Int ->
        } as @Composable ColumnScope.() -> Unit
        private set

    internal var `lambda$-1508432085`: @Composable ColumnScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(-1508432085, false
        ) { _: ColumnScope, _: Composer, _: Int ->
        } as @Composable ColumnScope.() -> Unit
        private set

    /**
     * Reading this property calls a plain getter that returns the stored instance, so no new
     * lambda is allocated on each read.
     */
    internal var `lambda$1830981053`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1830981053, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    internal var `lambda$683776558`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(683776558, false
        ) { _: Composer, _: Int ->
        } as @Composable () -> Unit
        private set

    internal var `lambda$986317855`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(986317855, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    internal var `lambda$1856559830`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1856559830, false
        ) { _: RowScope, _: Composer, _: Int ->
        } as @Composable RowScope.() -> Unit
        private set

    /**
     * This is the last property the object declares. A new one follows the same shape: a fresh
     * key, false for tracked, a block taking the receiver or argument followed by Composer and
     * Int, a cast to the matching composable type, and a private setter.
     */
    internal var `lambda$1484991382`: @Composable ColumnScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(1484991382, false
        ) { _: ColumnScope, _: Composer, _: Int ->
        } as @Composable ColumnScope.() -> Unit
        private set

}
