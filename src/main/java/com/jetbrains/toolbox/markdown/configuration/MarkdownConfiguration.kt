/*
 * Maps each markdown element or token type to an animation, together with a caret tracker and a
 * shared tick. Instances come only from `none()` or `default(tick)`. Both go through `of`, which
 * expands set-keyed groups into one entry per type. The init check then ensures that every type in
 * `animated` has an entry. The renderer reads entries through the two internal lookups.
 */
package com.jetbrains.toolbox.markdown.configuration

import com.jetbrains.toolbox.common.ai.charactersPerSecond
import com.jetbrains.toolbox.markdown.renderer.animation.caret.MarkdownCaretTracker
import org.intellij.markdown.IElementType
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

data class MarkdownConfiguration(
  val animation: Animation
) {

  /**
   * The constructor is private, so the map is always keyed by single types that went through `of`
   * and the init check.
   */
  data class Animation private constructor(
    private val elements: Map<IElementType, MarkdownElementAnimation>,
    val tracker: MarkdownCaretTracker,

    // Tick duration shared by the animations.
    val tick: Duration,
  ) {
    init {
      // Keys outside `animated` are allowed, but a missing one throws `IllegalArgumentException`
      // at construction.
      require(animated.all { it in elements }) { "All the elements should be presented in the animation map" }
    }

    companion object {

      private val animated = setOf(
        MarkdownElementTypes.PARAGRAPH,
        MarkdownTokenTypes.LIST_BULLET,
        MarkdownTokenTypes.LIST_NUMBER,
        MarkdownTokenTypes.BLOCK_QUOTE,
        MarkdownTokenTypes.CODE_FENCE_START,
        MarkdownTokenTypes.CODE_FENCE_CONTENT,
        MarkdownTokenTypes.ATX_HEADER,
        MarkdownTokenTypes.ATX_CONTENT,
        MarkdownTokenTypes.HORIZONTAL_RULE,
      )

      /**
       * For example, `setOf(PARAGRAPH, LIST_BULLET)` mapped to A yields PARAGRAPH→A and
       * LIST_BULLET→A. If a type sits in two sets, `toMap` keeps the later entry.
       */
      private fun of(
        elements: Map<Set<IElementType>, MarkdownElementAnimation>,
        tracker: MarkdownCaretTracker,
        tick: Duration,
      ): Animation =
        Animation(
          elements = elements.flatMap { (t, a) -> t.map { it to a } }.toMap(),
          tracker = tracker,
          tick = tick,
        )

      /**
       * Snaps every required type and uses a zero tick.
       */
      fun none(): Animation = of(
        elements = mapOf(animated to MarkdownElementAnimation.Snap),
        tracker = MarkdownCaretTracker.Snap,
        tick = 0.seconds,
      )

      /**
       * Delays scale with the tick: a 50ms tick gives a 50–250ms delay range, and block fades last
       * 100ms.
       */
      fun default(tick: Duration): Animation =
        of(
          mapOf(
            setOf(
              MarkdownElementTypes.PARAGRAPH,
              MarkdownTokenTypes.LIST_BULLET,
              MarkdownTokenTypes.LIST_NUMBER,
              MarkdownTokenTypes.ATX_CONTENT
            ) to MarkdownElementAnimation.Typing.PerChunk(
              speedIn = 20.charactersPerSecond..1000.charactersPerSecond,
              durationIn = 0.5.seconds..1.seconds,
              delayIn = tick..tick * 5,
              prefetch = 100,
            ),
            setOf(MarkdownTokenTypes.CODE_FENCE_CONTENT) to MarkdownElementAnimation.Typing.PerLine(
              speedIn = 20.charactersPerSecond..1000.charactersPerSecond,
              durationIn = 0.5.seconds..2.seconds,
              delayIn = tick..tick * 5,
              prefetch = 3,
            ),

            setOf(
              MarkdownTokenTypes.BLOCK_QUOTE,
              MarkdownTokenTypes.CODE_FENCE_START,
              MarkdownTokenTypes.ATX_HEADER,
              MarkdownTokenTypes.HORIZONTAL_RULE
            ) to MarkdownElementAnimation.Fade.Block(tick * 2),
          ),
          tracker = MarkdownCaretTracker.Default,
          tick = tick,
        )
    }

    /**
     * Throws `IllegalStateException` for unmapped types. Types in `animated` always resolve,
     * thanks to the init check.
     */
    internal fun animationForOrFail(type: IElementType): MarkdownElementAnimation =
      checkNotNull(elements[type]) { "Can't find animation for $type" }

    /**
     * Returns null for types with no entry, so callers can skip animating them.
     */
    internal fun animationForOrNull(type: IElementType): MarkdownElementAnimation? = elements[type]
  }
}
