package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import org.jetbrains.crystal.layout.VerticalZebraScope

/**
 * Content of the kitchen sink [VerticalZebraScope]: one [Component] row per sample, in display order.
 */
internal val verticalZebraContent: @Composable VerticalZebraScope.() -> Unit = {
	Component(content = componentSample2)
	Component(content = componentSample3)
	Component(content = componentSample4)
	Component(content = componentSample5)
	Component(content = buttonDefaultDangerDisabledSample)
	Component(content = buttonPrimarySample)
	Component(content = buttonPrimaryDisabledSample)
	Component(content = buttonTextSample)
	Component(content = componentSample10)
	Component(content = componentSample11)
	Component(content = componentSample12)
	Component(content = linkButtonSample)
	Component(content = linkButtonDisabledSample)
	Component(content = linkButtonExternalSample)
	Component(content = componentSample16)
	Component(content = componentSample17)
	Component(content = componentSample18)
	Component(content = componentSample19)
	Component(content = componentSample20)
	Component(content = componentSample21)
	Component(content = componentSample23)
	Component(content = componentSample24)
	Component(content = componentSample25)
	Component(content = componentSample26)
	Component(content = componentSample28)
	Component(content = componentSample29)
	Component(content = componentSample30)
	Component(content = componentSample31)
	Component(content = componentSample32)
	Component(content = componentSample33)
	Component(content = componentSample34)
	Component(content = componentSample35)
	Component(content = componentSample37)
	Component(content = componentSample38)
	Component(content = componentSample44)
	Component(content = componentSample45)
	Component(content = componentSample46)
	Component(content = componentSample47)
	Component(content = componentSample48)
	Component(content = componentSample51)
	Component(content = componentSample52)
	Component(content = componentSample53)
}
