/*
 * Maps a validated usage record to the number of its events, as a decimal string.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

object RecordEventCountLambda : Lambda<CharSequence>(1), Function1<ValidatedFusRecord, CharSequence> {
  override fun invoke(record: ValidatedFusRecord): CharSequence = record.events.count().toString()
}
