/*
 * Empty marker type; AggregatedFeatureToggles finds toggles by set membership, using their
 * equality.
 */
package com.jetbrains.toolbox.settings

interface FeatureToggle
