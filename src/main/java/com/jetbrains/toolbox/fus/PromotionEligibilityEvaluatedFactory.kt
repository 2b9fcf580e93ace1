/*
 * Builds a new PromotionEligibilityEvaluated on every call, so it can serve as a no-argument
 * factory function.
 */
package com.jetbrains.toolbox.fus

private object PromotionEligibilityEvaluatedFactory : () -> FusFieldDescriptions.PromotionEligibilityEvaluated {
  override operator fun invoke(): FusFieldDescriptions.PromotionEligibilityEvaluated = FusFieldDescriptions.PromotionEligibilityEvaluated()
}
