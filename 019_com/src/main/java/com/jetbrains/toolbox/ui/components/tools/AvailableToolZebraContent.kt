/*
 * Fills the column of an available tool's entry. It first shows a flow row with the tool title and
 * its tags, then the description in the secondary text colour if the tool has one. The isNew,
 * licensed and fallback flags go only to the tags lambda, while the tool state feeds the title,
 * the tags and the description. The class holds no state beyond its constructor values.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState

import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor
import org.jetbrains.crystal.theme.WithContentColor

internal class AvailableToolZebraContent(
  private val availableTool: AvailableToolViewState,
  private val i18n: I18n,
  private val isNew: Boolean,
  private val licensed: Boolean,
  private val fallback: Boolean
) : Function3<ColumnScope, Composer, Int, Unit> {
  override fun invoke(
    Column: ColumnScope,
    composer: Composer,
    changed: Int
  ) {
    sourceInformation(composer, "C615@24121L643,629@24785L491,614@24085L1202:Tool.kt#qrpxgj")
    // When the composer decides this call need not run, it skips the whole column content.
    if (!composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(
        -696004862,
        changed,
        -1,
        "com.jetbrains.toolbox.ui.components.tools.AvailableTool.<anonymous>.<anonymous> (Tool.kt:614)"
      )
    }
    // The title lambda fills the first slot and the tags lambda the second; the third slot is
    // passed as null.
    ToolTitleFlowRow(
      rememberComposableLambda(
        -388525504,
        true,
        AvailableToolTitle(availableTool, i18n),
        composer,
        54
      ),
      rememberComposableLambda( // tags
        -1437897505,
        true,
        AvailableToolTags(isNew, licensed, fallback, availableTool),
        composer,
        54
      ), null,
      composer,
      54,
      4
    )
    // A tool with no description text shows only the title row. Its else branch opens an empty
    // group under a different key, so the composer can tell the two cases apart.
    if (availableTool.description.length > 0) {
      composer.startReplaceGroup(1422524436)
      sourceInformation(composer, "649@25471L10,650@25501L66,647@25353L214")
      // Descendant text takes the secondary text colour, and body2 is provided as the local text
      // style, so the description text gets both without setting any styling of its own.
      WithContentColor(
        CrystalPalette.General.secondaryText,
        arrayOf<ProvidedValue<*>>(
          LocalTextStyle provides MaterialTheme.typography.body2
        ),
        rememberComposableLambda(
          1707058056,
          true,
          AvailableToolDescriptionText(availableTool),
          composer,
          54
        ),
        composer,
        384 or ThemeColor.`$stable` or (ProvidedValue.`$stable` shl 3)
      )
      composer.endReplaceGroup()
    } else {
      composer.startReplaceGroup(1397377856)
      composer.endReplaceGroup()
    }
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }

}
