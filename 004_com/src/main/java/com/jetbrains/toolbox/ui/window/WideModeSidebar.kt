/*
 * Builds the wide-window sidebar: an island whose items navigate between screens, show account and
 * settings entries, and switch between a full layout with labels and a compact icon-only layout.
 * WideModeSidebar reads a SidebarModeSpec, animates the label color from it, and publishes both
 * through composition locals. Every item helper reads those locals instead of taking the mode as a
 * parameter, so items render correctly only beneath that provider. Mode changes drive the
 * tooltips, the paddings and the fade, expand and shrink transitions, and each transition snaps
 * instead of animating when the spec's animated flag is off.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.animation.core.animateValueAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalNativeWindowHeaderBridge
import com.jetbrains.toolbox.ui.components.layout.views.MainMenu
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.rhizome.MainSidebarStateEntity
import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode
import com.jetbrains.toolbox.ui.views.SidebarButton
import com.jetbrains.toolbox.ui.views.sidebarAnimationSpec
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel

import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.decorations.DefaultIndicationFactory
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.BottomBlinker
import org.jetbrains.crystal.layout.TopBlinker
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalTooltipStyle

// Paddings are converted with a left-to-right layout direction.
private val PaddingValuesVectorConverter = TwoWayConverter<PaddingValues, AnimationVector4D>(
  convertToVector = {
    AnimationVector4D(
      it.calculateLeftPadding(LayoutDirection.Ltr).value,
      it.calculateTopPadding().value,
      it.calculateRightPadding(LayoutDirection.Ltr).value,
      it.calculateBottomPadding().value
    )
  }, convertFromVector = { PaddingValues(it.v1.dp, it.v2.dp, it.v3.dp, it.v4.dp) }
)

/**
 * Holds the mode spec for descendants. When nothing provides a value, reads fall back to a spec
 * built from SidebarMode.default.
 */
internal val LocalSidebarModeSpec = compositionLocalOf { SidebarModeSpec(SidebarMode.default) }

/**
 * Holds the animated label color. Unspecified is the fallback, and with it Text uses its usual
 * content-color lookup.
 */
private val LocalSidebarItemTextColor = compositionLocalOf { Color.Unspecified }

internal val SidebarGap = 1.unit

private val SidebarBlinkerHeight = 6.unit

internal val FullSidebarItemPadding = PaddingValues(1.unit)

internal val CompactSidebarItemPadding = PaddingValues(1.unit)

private val SidebarItemIconSize = 2.unit

private val SidebarItemGap = 1.unit

/**
 * Given as horizontal then vertical padding around the separator's divider and caption.
 */
private val SidebarSeparatorPadding = PaddingValues(0.25.unit, 0.75.unit)

private val CompactSidebarItemTooltipCornerRadius = 1.unit

private val CompactSidebarItemTooltipMinHeight = 4.unit

/**
 * Places compact tooltips on the end side of the item, vertically centered on it and pushed half a
 * unit further out.
 */
private val CompactSidebarItemTooltipPlacement =
  TooltipPlacement.ComponentRect(Alignment.CenterEnd, Alignment.CenterEnd, DpOffset(0.5.unit, 0.unit))

@Composable
fun WideModeSidebar(
  listViewModel: ProvidersListViewModel,
  selfUpdateViewModel: SelfUpdateViewModel,
  modeSpec: SidebarModeSpec,
  modifier: Modifier = Modifier.Companion
) {
  val i18n = LocalI18n.current
  val density = LocalDensity.current
  val layoutDirection = LocalLayoutDirection.current
  // In Compact mode the labels stay in the layout but fade to transparent. Switching modes
  // therefore animates the color with the sidebar spec, or jumps straight to it through snap when
  // the spec is not animated.
  val sidebarItemTextColor by animateColorAsState(
    if (modeSpec.mode == SidebarMode.Full) {
      // Folds the content alpha into the color itself, because the animated value is handed on as
      // a plain color.
      LocalContentColor.current.copy(alpha = LocalContentAlpha.current)
    } else {
      Color.Companion.Transparent
    },
    if (modeSpec.animated) {
      sidebarAnimationSpec()
    } else {
      snap()
    }
  )

  Island(
    modifier = modifier,
    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp)
  ) {
    // Provides the spec and color to the content. Any SidebarItem, SidebarSeparator or account
    // item outside this provider would read the default mode instead.
    CompositionLocalProvider(
      LocalSidebarModeSpec provides modeSpec,
      LocalSidebarItemTextColor provides sidebarItemTextColor,
      content = {
        WideModeSidebarContent(
          layoutDirection,
          density,
          listViewModel,
          i18n,
          modeSpec,
          selfUpdateViewModel
        )
      })
  }
}

@Composable
private fun BoxScope.DynamicTopBlinker(
  visible: Boolean,
  modifier: Modifier = Modifier.Companion,
  cornerRadius: Dp = 0.unit
) {
  // Clips only the top corners, so the rounding matches the edge the blinker is aligned to.
  DynamicBlinker(
    visible,
    modifier.clip(RoundedCornerShape(topStart = cornerRadius, topEnd = cornerRadius))
      .align(Alignment.TopCenter)
  ) { TopBlinker(it) }
}

@Composable
private fun BoxScope.DynamicBottomBlinker(
  visible: Boolean,
  modifier: Modifier = Modifier.Companion,
  cornerRadius: Dp = 0.unit
) {
  DynamicBlinker(
    visible,
    modifier.clip(RoundedCornerShape(bottomStart = cornerRadius, bottomEnd = cornerRadius))
      .align(Alignment.BottomCenter)
  ) { BottomBlinker(it) }
}

@Composable
private fun DynamicBlinker(
  visible: Boolean,
  modifier: Modifier = Modifier.Companion,
  content: @Composable (SidebarBlinkerHeight: Dp) -> Unit
) {
  // Hands the fixed blinker height to the caller's content, which then draws it inside a fast
  // fade.
  FastFadeInOut(visible, modifier) { content(SidebarBlinkerHeight) }
}

/**
 * Navigates to the given screen when clicked. The icon lambda reports whether it drew anything,
 * and that result decides whether the text gets a leading gap.
 */
@Composable
internal fun SidebarItem(text: String, iconSource: UiImage?, screen: Screen) = SidebarItemWithTooltip(
  text, modifier = Modifier.Companion.sidebarItemNavigation(screen).sidebarItemContainer(),
  icon = {
    if (iconSource == null) {
      // With no icon the item shows only the text, with no start padding.
      false
    } else {
      SidebarItemIcon(iconSource, it)
      true
    }
  })

@Composable
private fun SidebarItemIcon(
  source: UiImage,
  size: Dp
) = Icon(source, size = size)

/**
 * Draws the label on one line and cuts it with an ellipsis. The overflow flag sent to onTextLayout
 * is what decides whether a Full-mode tooltip is needed.
 */
@Composable
private fun SidebarItemText(
  text: String,
  modifier: Modifier = Modifier.Companion,
  onTextLayout: ((TextLayoutResult) -> Unit)? = null
) = Text(
  color = LocalSidebarItemTextColor.current,
  text = text,
  modifier = modifier,
  overflow = TextOverflow.Ellipsis,
  maxLines = 1,
  onTextLayout = onTextLayout
)

@Composable
private fun SidebarItemWithTooltip(
  text: String,
  modifier: Modifier = Modifier.Companion,
  icon: @Composable (Dp) -> Boolean
) {
  val modeSpec = LocalSidebarModeSpec.current
  // Stays false until the first text layout reports a value. In Full mode the tooltip therefore
  // appears only after a recomposition that follows a layout with visible overflow.
  var textHasVisualOverflow by remember { mutableStateOf(false) }
  // Compact mode always shows the label as a tooltip, because the label itself is transparent.
  // Full mode shows it only when it is cut by the ellipsis. Any other mode gives null.
  SidebarItemTooltip(
    text = when (modeSpec.mode) {
      SidebarMode.Compact -> text
      SidebarMode.Full -> if (textHasVisualOverflow) {
        text
      } else {
        null
      }

      else -> null
    }
  ) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
      // Called before the text, so the Row places the icon first, at SidebarItemIconSize.
      val precededByIcon = icon(SidebarItemIconSize)
      SidebarItemText(
        text,
        modifier = if (precededByIcon) Modifier.Companion.padding(start = SidebarItemGap) else Modifier.Companion,
        onTextLayout = remember {
          { textHasVisualOverflow = it.hasVisualOverflow }
        }
      )
    }
  }
}

@Composable
internal fun SidebarSeparator(text: String? = null) {
  val modeSpec = LocalSidebarModeSpec.current
  // Keeps the last non-null caption. When text turns null the caption stays filled while the
  // shrink animation runs, so it does not vanish abruptly.
  var textState by remember { mutableStateOf(text ?: "") }
  val isFullMode = modeSpec.mode == SidebarMode.Full
  Column(modifier = Modifier.Companion.padding(SidebarSeparatorPadding)) {
    Divider(color = CrystalPalette.General.secondaryBorder.current)
    // Expands from and shrinks toward the top edge. It is shown only in Full mode and only when a
    // caption was given.
    VerticalExpandShrink(
      visible = text != null && isFullMode,
      modifier = Modifier.Companion.fillMaxWidth(),
      animated = modeSpec.animated,
      direction = Alignment.Companion.Top
    ) {
      var textHasVisualOverflow by remember { mutableStateOf(false) }
      TooltipArea(tooltip = if (textHasVisualOverflow) textState else null) {
        SidebarItemText(
          textState,
          onTextLayout = { textHasVisualOverflow = it.hasVisualOverflow }
        )
      }
    }
  }
  // Updates the kept caption each time a new non-null text arrives. A null text leaves the old
  // value in place.
  LaunchedEffect(text) { if (text != null) textState = text }
}

/**
 * Uses composed so each element gets its own remembered interaction source and its own collection
 * of the navigator's current screen.
 */
private fun Modifier.sidebarItemNavigation(screen: Screen) = composed {
  val indication = LocalIndication.current
  val navigator = LocalNavigator.current
  val currentScreen by navigator.current.collectAsState()
  cursor(PointerIcon.Companion.Hand)
    .let {
      // Screens are matched by id. Two Screen instances with the same id highlight the same item.
      if (currentScreen.id == screen.id) {
        // The highlight is drawn only when the indication is DefaultIndicationFactory, using its
        // colour and corner radius. With any other indication the current item gets no background.
        if (indication is DefaultIndicationFactory) {
          it.background(
            color = indication.backgroundColor,
            shape = RoundedCornerShape(indication.cornerRadius)
          )
        } else {
          it
        }
      } else {
        it
      }
    }
    .clickable(
      interactionSource = remember { MutableInteractionSource() },
      indication = indication,
      onClick = remember(navigator, screen) {
        { navigator.navigate(screen) }
      }
    )
}

/**
 * Compact items keep only their padding. Full items also fill the width, so the click and
 * highlight area spans the whole sidebar.
 */
private fun Modifier.sidebarItemContainer() = composed {
  Modifier.Companion
    .then(
      with(LocalSidebarModeSpec.current.mode) {
        if (this == SidebarMode.Compact) {
          Modifier.Companion.padding(CompactSidebarItemPadding)
        } else {
          Modifier.Companion.fillMaxWidth().padding(FullSidebarItemPadding)
        }
      }
    )
}

@Composable
internal fun SettingsSidebarItem(selfUpdateViewModel: SelfUpdateViewModel) {
  val i18n = LocalI18n.current
  val modeSpec = LocalSidebarModeSpec.current
  val text = i18n.tr("Settings")
  // The outer row navigates to Settings, so a click anywhere in it, outside the menu, opens that
  // screen.
  Row(Modifier.Companion.sidebarItemNavigation(Screen.Settings()), verticalAlignment = Alignment.Companion.Top) {
    // Weight gives the label part whatever width the menu leaves. The menu only takes width while
    // it is visible.
    Row(Modifier.Companion.weight(1f), verticalAlignment = Alignment.Companion.Top) {
      SidebarItemWithTooltip(
        text,
        modifier = Modifier.Companion.sidebarItemContainer(),
        icon = settingsSidebarItemIcon
      )
    }
    // The main menu button beside Settings exists only in Full mode, and it slides horizontally
    // during mode changes.
    HorizontalExpandShrink(visible = modeSpec.mode == SidebarMode.Full, animated = modeSpec.animated) {
      MainMenu(selfUpdateViewModel) {
        settingsMainMenuContent()
      }
    }
  }
}

@Composable
internal fun CompactMainMenuSidebarItem(selfUpdateViewModel: SelfUpdateViewModel) {
  // Tooltips inside this menu take the compact corner, padding and placement overrides.
  withCompactSidebarItemTooltipStyle {
    MainMenu(selfUpdateViewModel) {
      compactMainMenuContent()
    }
  }
}

@Composable
internal fun AccountSidebarItem() {
  val accountManager = LocalAccountManager.current
  val account = accountManager.getActiveAccount()
  AccountSidebarItemFactory(account)
}

@Composable
private fun AccountSidebarItemFactory(account: Account) {
  // Picks the item variant from the account type. An anonymous account shows localized text with a
  // fixed icon instead of an avatar.
  when (account) {
    is Account.Enterprise -> EnterpriseAccountSidebarItem(account)
    is Account.JetBrains -> JetBrainsAccountSidebarItem(account)
    is Account.Anonymous -> AnonymousAccountSidebarItem(
      text = account.text.localize(LocalI18n.current)
    )
  }
}

@Composable
private fun EnterpriseAccountSidebarItem(account: Account.Enterprise) {
  AuthenticatedAccountSidebarItem(account.name, account.email)
}

@Composable
private fun JetBrainsAccountSidebarItem(account: Account.JetBrains) {
  AuthenticatedAccountSidebarItem(account.name, account.email)
}

@Composable
private fun AnonymousAccountSidebarItem(text: String) = SidebarItemWithTooltip(
  text, modifier = Modifier.Companion.sidebarItemContainer(),
  anonymousAccountSidebarItemIcon
)

@Composable
private fun AuthenticatedAccountSidebarItem(name: String, email: String?) =
  SidebarItemWithTooltip(name, modifier = Modifier.Companion.sidebarItemContainer()) {
    // The avatar uses the email when there is one and the name otherwise, and it reports true so
    // the label gets its gap.
    Avatar(name, email = email ?: name, size = it)
    true
  }

@Composable
private fun SidebarItemTooltip(
  text: String?,
  anchor: @Composable () -> Unit
) {
  val modeSpec = LocalSidebarModeSpec.current
  // Only Compact swaps in the compact tooltip style. Full uses whatever tooltip style is already
  // in scope.
  when (modeSpec.mode) {
    SidebarMode.Compact -> withCompactSidebarItemTooltipStyle {
      TooltipArea(text, content = anchor)
    }

    SidebarMode.Full -> {
      TooltipArea(text, content = anchor)
    }

    else -> {}
  }
}

@Composable
private fun withCompactSidebarItemTooltipStyle(content: @Composable () -> Unit) {
  // Copies the current tooltip style and overrides three of its fields, so any other settings
  // inherited from outside stay in effect.
  CompositionLocalProvider(
    LocalTooltipStyle provides LocalTooltipStyle.current.copy(
      cornerSize = CompactSidebarItemTooltipCornerRadius,
      padding = CompactSidebarItemTooltipMinHeight,
      offset = CompactSidebarItemTooltipPlacement
    ),
    content = content
  )
}

@Composable
fun WideModeSidebarButton(
  modifier: Modifier = Modifier.Companion,
  indication: Indication? = LocalIndication.current,
  onClick: () -> Unit
) {
  val i18n = LocalI18n.current
  val nativeHeaderBridge = LocalNativeWindowHeaderBridge.current

  // Reads the stored sidebar state. If there is no entity, it falls back to the default mode, and
  // the button shows that mode's expanded flag and tooltip.
  val sidebarMainState = MainSidebarStateEntity.singleOrNull()
  val sidebarMode = sidebarMainState?.mode ?: SidebarMode.default
  val isSidebarExpanded = sidebarMode == SidebarMode.Full
  // The tooltip names the action a click would take: Collapse when the sidebar is Full, Expand
  // otherwise.
  val tooltip = if (isSidebarExpanded) {
    i18n.tr("Collapse sidebar")
  } else {
    i18n.tr("Expand sidebar")
  }
  // Inside a native window header, pointer events on the button are handled locally through the
  // bridge.
  val finalModifier = if (nativeHeaderBridge != null) {
    modifier.interceptPointerEventsLocally(nativeHeaderBridge)
  } else {
    modifier
  }

  // The tooltip follows the cursor point, offset one unit sideways, instead of anchoring to the
  // button.
  TooltipArea(
    tooltip,
    finalModifier,
    placement = TooltipPlacement.CursorPoint(DpOffset(1.unit, 0.unit))
  ) {
    SidebarButton(isSidebarExpanded, indication = indication, onClick = onClick)
  }
}

@Composable
private fun AccountManager.getActiveAccount(): Account {
  // Both flows are collected as state, so a sign-in or sign-out on either side recomposes the
  // sidebar.
  val jba by this.jba.activeAccount.collectAsState()
  val enterprise by this.enterprise.activeAccount.collectAsState()
  // An enterprise account wins over a jba account when both are active. With neither active, the
  // result is Anonymous.
  return when {
    enterprise != null -> enterprise!!.let { Account.Enterprise(it.fullName, it.email) }
    // A jba account with an empty full name shows its email as the name. For example, name "" and
    // email a@b gives the label a@b.
    jba != null -> jba!!.let { Account.JetBrains(it.fullName.ifEmpty { it.email }, it.email) }
    else -> Account.Anonymous
  }
}

/**
 * Animates padding through a four-value vector of left, top, right and bottom in dp. For example,
 * PaddingValues(4.dp) becomes (4, 4, 4, 4). Both sides of the conversion are resolved
 * left-to-right. The spring spec is used unless the caller passes another.
 */
@Composable
internal fun animatePaddingAsState(
  targetValue: PaddingValues,
  animationSpec: AnimationSpec<PaddingValues> = spring(),
  label: String = "PaddingAnimation",
  finishedListener: ((PaddingValues) -> Unit)? = null
): State<PaddingValues> = animateValueAsState(
  targetValue,
  PaddingValuesVectorConverter,
  animationSpec,
  label = label,
  finishedListener = finishedListener
)

@Composable
internal fun VerticalExpandShrink(
  visible: Boolean,
  animated: Boolean,
  modifier: Modifier = Modifier.Companion,
  direction: Alignment.Vertical = Alignment.Companion.Bottom,
  content: @Composable AnimatedVisibilityScope.() -> Unit
) {
  // Separate specs are needed because alpha animates a Float while the size change animates an
  // IntSize. Snap makes both changes instant.
  val alphaSpec: FiniteAnimationSpec<Float> = if (animated) sidebarAnimationSpec() else snap()
  val sizeSpec: FiniteAnimationSpec<IntSize> = if (animated) sidebarAnimationSpec() else snap()
  // The same direction is used for both expand and shrink, so the content appears from and
  // disappears into the same edge.
  FadeInOut(
    visible,
    modifier = modifier,
    enter = fadeIn(alphaSpec) +
            expandVertically(sizeSpec, expandFrom = direction),
    exit = fadeOut(alphaSpec) +
            shrinkVertically(sizeSpec, shrinkTowards = direction),
    content = content
  )
}

@Composable
private fun HorizontalExpandShrink(visible: Boolean, animated: Boolean, content: @Composable AnimatedVisibilityScope.() -> Unit) {
  val alphaSpec: FiniteAnimationSpec<Float> = if (animated) sidebarAnimationSpec() else snap()
  val sizeSpec: FiniteAnimationSpec<IntSize> = if (animated) sidebarAnimationSpec() else snap()
  // Expands and shrinks along the width only, with the library's default anchoring. Like its
  // vertical counterpart, it fades the content in and out at the same time.
  FadeInOut(
    visible,
    enter = fadeIn(alphaSpec) + expandHorizontally(sizeSpec),
    exit = fadeOut(alphaSpec) + shrinkHorizontally(sizeSpec),
    content = content
  )
}
