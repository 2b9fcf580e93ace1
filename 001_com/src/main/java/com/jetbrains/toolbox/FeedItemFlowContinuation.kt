/*
 * Produces the body of a flow of ItemEntry values for one named feed URL. It fetches the feed, may
 * emit the entries of the feed's included feeds, may sync a feed referenced by a descriptor
 * property, and finally emits the feed's own entry. create stores the collector argument in a
 * fresh copy, and invoke starts that copy. invokeSuspend is a state machine: label records the
 * suspension point to resume from, and the saved fields carry the collector, entry and status
 * across each pause. The included-feed flow maps each include through FeedSourceContinuation,
 * which reads feedLoader, options, sources and filter back from this instance.
 */
package com.jetbrains.toolbox

import c.a.b.DI
import c.a.b.DJ
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class FeedItemFlowContinuation(
    val feedLoader: FeedLoader, private val name: String,
    private val url: String, val options: TaskHandle,
    val sources: HttpDownloader,
    val filter: Flag, completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<DI<in ItemEntry>, Continuation<Unit>, Any?> {
    /**
     * 0 starts the body, 1 resumes after fetchFeedAsync, 2 after the included flow, 3 after
     * syncFeeds and 4 after the final emit.
     */
    private var label = 0
    private var savedCollector: Any? = null
    private var savedFeed: Any? = null
    private var savedStatus: Any? = null
    private var savedItem: Any? = null
    private var savedFlow: Any? = null
    /**
     * Collector set by create; state 0 requires it to be non-null.
     */
    private var collector: DI<in ItemEntry>? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        val flowCollector: DI<in ItemEntry>
        val entry: ItemEntry
        val status: ItemStatus
        // 0: collect the included feeds, 1: follow the include reference, 2: emit the entry
        var stage: Int
        when (label) {
            0, 1 -> {
                val fetched: Any?
                if (label == 0) {
                    result.getOrThrow()
                    flowCollector = collector!!
                    savedCollector = flowCollector
                    // Set before the fetch so that a resume takes the else branch and reads the
                    // fetched pair from the result.
                    label = 1
                    fetched = feedLoader.fetchFeedAsync(name, url, options, sources, filter, this)
                    if (fetched === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                } else {
                    flowCollector = savedCollector as DI<in ItemEntry>
                    fetched = result.getOrThrow()
                }
                // A null fetch result ends the flow without emitting anything.
                val pair = fetched as Pair<*, *>? ?: return Unit
                entry = pair.component1() as ItemEntry
                status = pair.component2() as ItemStatus
                // With status YES the body starts at stage 0, so the includes, the property lookup
                // and the emit all run. With any other status it starts at stage 2 and emits only
                // the entry itself.
                stage = if (status != ItemStatus.YES) 2 else 0
            }
            2 -> {
                status = savedStatus as ItemStatus
                entry = savedFeed as ItemEntry
                flowCollector = savedCollector as DI<in ItemEntry>
                result.getOrThrow()
                // Resuming after the included flow continues at the property lookup.
                stage = 1
            }
            3 -> {
                status = savedStatus as ItemStatus
                entry = savedFeed as ItemEntry
                flowCollector = savedCollector as DI<in ItemEntry>
                result.getOrThrow()
                // Resuming after syncFeeds skips the lookup and goes straight to the emit.
                stage = 2
            }
            4 -> {
                result.getOrThrow()
                return Unit
            }
            else -> throw IllegalStateException(
                strings[0]
            )
        }
        if (stage == 0) {
            val target = flowCollector
            // DJ.a is applied to the descriptor's includes, and its result is passed to DJ.a again
            // together with a FeedSourceContinuation bound to this instance. That
            // FeedSourceContinuation resolves each include through feedLoader.resolveFeed.
            val includedFlow = DJ.a(
                DJ.a(entry.descriptor().includes()),
                0,
                FeedSourceContinuation(this, null),
                1,
                null
            )
            // Every value needed after the pause is saved before label changes, so that branch 2
            // can restore them on resume.
            savedCollector = flowCollector
            savedFeed = entry
            savedStatus = status
            savedItem = target
            savedFlow = includedFlow
            label = 2
            // Collecting into the same collector means the included feeds' entries reach it before
            // this feed's own entry.
            if (includedFlow.a(target, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            stage = 1
        }
        if (stage == 1) {
            // When the property is absent, the sync is skipped and the entry is emitted directly.
            val handle = entry.descriptor().properties().getProperty(strings[2])
            if (handle != null) {
                savedCollector = flowCollector
                savedFeed = entry
                savedStatus = status
                savedItem = handle
                label = 3
                // syncFeeds gets the same collector, so anything it emits comes before this entry.
                if (feedLoader.syncFeeds(
                        flowCollector,
                        handle,
                        sources,
                        options,
                        filter,
                        this
                    ) === COROUTINE_SUSPENDED
                ) return COROUTINE_SUSPENDED
            }
        }
        savedCollector = flowCollector
        savedFeed = entry
        savedStatus = status
        label = 4
        // Label 4 is set first so that a suspended emit resumes into branch 4, which only checks
        // the result.
        if (flowCollector.b(entry, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        return Unit
    }

    override fun create(value: Any?, self: Continuation<*>): Continuation<Unit> {
        @Suppress("UNCHECKED_CAST")
        val obj = FeedItemFlowContinuation(feedLoader, name, url, options, sources, filter, self as Continuation<Any?>)
        @Suppress("UNCHECKED_CAST")
        obj.collector = value as DI<in ItemEntry>?
        return obj
    }

    override operator fun invoke(p1: DI<in ItemEntry>, p2: Continuation<Unit>): Any? =
        (create(p1, p2) as FeedItemFlowContinuation).invokeSuspend(
        Result.success(Unit)
    )

    companion object {
        private val strings: Array<String?>

        // Decodes the packed string table; every chunk after the first is prefixed by its length
        init {
            val ss = arrayOfNulls<String>(3)
            var index = 0
            val s = ""
            val length = "".length
            var chunk = '/'.code
            var pos = -1
            while (true) {
                pos++
                val decoded = decodeString(32, decodeChars(s.substring(pos, pos + chunk)))
                ss[index++] = decoded
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = s[pos].code
            }
            strings = ss
        }

        private fun decodeChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // Only chunks shorter than two characters get this extra XOR; longer chunks are
                // left for the per-position pass.
                cs[0] = (cs[0].code xor '/'.code).toChar()
            }
            return cs
        }

        private fun decodeString(i: Int, cs: CharArray): String {
            for (i2 in cs.indices) {
                // Each character is XORed with the seed i combined with a value chosen by its
                // index modulo 7; index 7 wraps back to the first value.
                cs[i2] = (cs[i2].code xor (i xor when (i2 % 7) {
                    0 -> 90
                    1 -> 7
                    2 -> 14
                    3 -> 36
                    4 -> 124
                    5 -> 49
                    else -> 47
                })).toChar()
            }
            return String(cs).intern()
        }
    }
}
