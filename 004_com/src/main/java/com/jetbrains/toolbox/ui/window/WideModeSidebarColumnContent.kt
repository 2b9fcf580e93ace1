/*
 * Supplies the bottom column of the wide-mode sidebar as a composable function that takes a
 * ColumnScope, a Composer and a change mask. When the composer runs it, it wraps the compact
 * main-menu item in a VerticalExpandShrink transition, then renders the settings item and the
 * account item below it. The transition's visibility flag is true only when the mode spec's mode
 * is Compact. The spec's animated flag is passed in as well. The self-update view model is shared
 * by the main-menu and settings items.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel

/**
 * Bottom column content of the wide-mode sidebar: the compact main-menu item (expanded only in compact mode),
 * followed by the settings and account items.
 */
internal class WideModeSidebarColumnContent(
    val modeSpec: SidebarModeSpec,
    val selfUpdateViewModel: SelfUpdateViewModel
) : Function3<ColumnScope, Composer, Int, Unit> {

    override fun invoke(
        columnScope: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C236@10465L73,233@10329L209,239@10549L40,240@10600L20:WideModeSidebar.kt#87n3yi")

        // Runs the body only when the composer decides this call must execute; otherwise the group
        // is skipped.
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)){
            if(isTraceInProgress()){
                traceEventStart(-320998138, changed, -1, "com.jetbrains.toolbox.ui.window.WideModeSidebar.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WideModeSidebar.kt:233)")
            }
            // The first argument is true only in Compact mode; in any other mode the flag passed
            // is false. The second argument is modeSpec.animated.
            VerticalExpandShrink(
                modeSpec.mode == SidebarMode.Compact,
                modeSpec.animated,
                null,
                null,
                rememberComposableLambda(
                    2132629707,
                    true,
                    { scope: AnimatedVisibilityScope, contentComposer: Composer, contentChanged: Int ->
                        sourceInformation(contentComposer, "C237@10479L47:WideModeSidebar.kt#87n3yi")
                        // Trace start and end are paired inside the lambda, so the nested item
                        // gets its own trace span.
                        if (isTraceInProgress()) {
                            traceEventStart(2132629707, contentChanged, -1, "com.jetbrains.toolbox.ui.window.WideModeSidebar.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WideModeSidebar.kt:237)")
                        }
                        CompactMainMenuSidebarItem(
                            selfUpdateViewModel,
                            contentComposer,
                            0
                        )
                        if(isTraceInProgress()) traceEventEnd()
                        Unit
                    },
                    composer,
                    54
                ),
                composer,
                24576,
                12
            );
            // The settings and account items sit outside the transition, so they are rendered
            // whatever the mode.
            SettingsSidebarItem(
                selfUpdateViewModel,
                composer,
                0
            )
             AccountSidebarItem(composer, 0)
             // Closes the trace section opened above, after all three items.
             if(isTraceInProgress()){
                 traceEventEnd()
             }
        }else{
            // Moves the composer past this group's content without running it.
            composer.skipToGroupEnd()
        }
    }
}
