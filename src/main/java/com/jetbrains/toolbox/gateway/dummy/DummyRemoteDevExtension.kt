/*
 * Provides a Toolbox remote-development extension whose provider lists two fixed demo
 * environments, offers a new-environment page full of sample controls, and gates itself behind a
 * login override page. The factory builds a DummyRemoteProvider, which resolves its coroutine
 * scope, string factory, UI components and UI service from the ServiceLocator as soon as it is
 * constructed. Until the login button sets confirmedDummyPage, overrideUiPage returns an
 * OverridePage; after that it returns null. The new-environment page launches background
 * coroutines that watch a visibility flow, which beforeShow and afterHide toggle. While that flow
 * is true, the coroutines update a label every second and swap combo items every few seconds.
 */
package com.jetbrains.toolbox.gateway.dummy

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.api.core.ServiceLocator
import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.api.remoteDev.AbstractRemoteProvider
import com.jetbrains.toolbox.api.remoteDev.ProviderVisibilityState
import com.jetbrains.toolbox.api.remoteDev.RemoteDevExtension
import com.jetbrains.toolbox.api.remoteDev.RemoteProvider
import com.jetbrains.toolbox.api.remoteDev.ui.EnvironmentUiPageManager
import com.jetbrains.toolbox.api.ui.ToolboxUi
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.api.ui.components.CheckboxField
import com.jetbrains.toolbox.api.ui.components.ComboBoxField.LabelledValue
import com.jetbrains.toolbox.api.ui.components.LabelField
import com.jetbrains.toolbox.api.ui.components.LabelFieldMutable
import com.jetbrains.toolbox.api.ui.components.LinkField
import com.jetbrains.toolbox.api.ui.components.TextField
import com.jetbrains.toolbox.api.ui.components.TextType
import com.jetbrains.toolbox.api.ui.components.UiComponents
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

class DummyRemoteDevExtension : RemoteDevExtension {
    /**
     * Each call returns a new provider bound to the given locator; nothing is cached at this
     * level.
     */
    override fun createRemoteProviderPluginInstance(serviceLocator: ServiceLocator): RemoteProvider {
        return DummyRemoteProvider(serviceLocator)
    }

    private class DummyRemoteProvider(
        private val serviceLocator: ServiceLocator,
    ) : AbstractRemoteProvider("Dummy") {
        /**
         * These four services are resolved once, during construction, so the locator must already
         * supply all of them when the provider is created.
         */
        val scope = serviceLocator.getService(CoroutineScope::class.java)
        val i18n = serviceLocator.getService(LocalizableStringFactory::class.java)
        val components = serviceLocator.getService(UiComponents::class.java)
        val ui = serviceLocator.getService(ToolboxUi::class.java)

        /**
         * flowOf emits this single list once and then completes, so the environment set never
         * changes afterwards; both entries share the provider's scope.
         */
        override val environments: Flow<LoadableState.Value<List<DummyEnvironment>>> =
            flowOf(
                LoadableState.Value(
                    listOf(
                        DummyEnvironment("reachable", true, scope = scope),
                        DummyEnvironment("unreachable", false, scope = scope),
                    )
                )
            )

        override val iconResource: ImageResource
            get() = dummyLogo

        override val canCreateNewEnvironments: Boolean
            get() = true

        override val newEnvironmentUiPage: UiPage
            get() = dummyPage

        /**
         * While login is unconfirmed, every read builds a new OverridePage instance; once
         * confirmedDummyPage is true, the override page disappears and reads return null.
         */
        override val overrideUiPage: UiPage?
            get() {
                if (confirmedDummyPage) return null
                val title = i18n.pnotr("Dummy Plugin Login")

                return OverridePage(title)
            }

        override val isSingleEnvironment = false

        /**
         * Created once and returned on every newEnvironmentUiPage read, so its counter, flows and
         * coroutines persist across repeated shows.
         */
        private val dummyPage: DummyPage
             = DummyPage(i18n.pnotr("Dummy plugin new env - control demo"))

        inner class DummyPage(title: LocalizableString) : UiPage(title) {
            // Never reset, so a reopened page continues the count: shown for 3 seconds, hidden,
            // then shown again, the next tick reads "Created 4 seconds ago".
            var count = 0
            val countLabel: LabelFieldMutable = LabelField(i18n.pnotr("Created 0 seconds ago"))
            // Both coroutines started in init observe this flag, and beforeShow and afterHide are
            // the only places that change it.
            val visibleFlow = MutableStateFlow(false)
            val dynamicItems = MutableStateFlow<List<LabelledValue<LocalizableString>>>(emptyList())
            private val comboWithDynamicItems: UiField

            init {
                // Initializers and init blocks run in declaration order, so this assignment
                // happens before the fields initializer below captures comboWithDynamicItems in
                // its list.
                comboWithDynamicItems = components.combobox(
                    labelText = i18n.pnotr("Combo with dynamic items"),
                    items = dynamicItems,
                    dependency = MutableStateFlow(i18n.pnotr("a"))
                )
                // collectLatest cancels the endless loop as soon as visibleFlow emits a new value,
                // so hiding the page stops the ticking at the pending delay; a false value leaves
                // the collector idle until true arrives again.
                scope.launch {
                    visibleFlow.collectLatest {
                        if (it) {
                            // simulate a dynamic string update
                            while (true) {
                                // The delay is the loop's suspension point, where cancellation by
                                // collectLatest takes effect.
                                delay(1.seconds)
                                count++
                                countLabel.textState.value = i18n.pnotr("Created $count seconds ago")
                            }
                        }
                    }
                }
                scope.launch {
                    visibleFlow.collectLatest {
                        if (it) {
                            // periodically change the combo box items while the page is visible
                            while (true) {
                                // One cycle lasts six seconds: five seconds after the page becomes
                                // visible the items shrink to [A], one second later they grow to
                                // [A, B], and then the cycle repeats.
                                delay(5.seconds)
                                dynamicItems.value = listOf(
                                    LabelledValue(i18n.pnotr("A"), i18n.pnotr("a")),
                                )
                                delay(1.seconds)
                                dynamicItems.value = listOf(
                                    LabelledValue(i18n.pnotr("A"), i18n.pnotr("a")),
                                    LabelledValue(i18n.pnotr("B"), i18n.pnotr("b")),
                                )
                            }
                        }
                    }
                }
            }

            // A fixed list; countLabel and comboWithDynamicItems are the same instances the init
            // coroutines mutate, which is how their updates reach the displayed page.
            override val fields: StateFlow<List<UiField>>
                = SingleStateFlow(
                    listOf<UiField>(
                        LabelField(i18n.pnotr("This is UI example")),
                        countLabel,
                        components.combobox(
                            labelText = i18n.pnotr("Instance type"),
                            items = MutableStateFlow(InstanceType.entries.map { LabelledValue(i18n.pnotr(it.name), it)}),
                            dependency = MutableStateFlow(InstanceType.Big)
                        ),
                        CheckboxField(false, i18n.pnotr("Warmup")),
                        TextField(i18n.pnotr("Name"), "", TextType.General),
                        LinkField(i18n.pnotr("Go to Acme home"), "https://home.example"),
                        comboWithDynamicItems,
                    )
                )

            override val actionButtons: StateFlow<List<RunnableActionDescription>>
                = SingleStateFlow(
                    listOf(
                        object : RunnableActionDescription {
                            override val label: LocalizableString = i18n.pnotr("Show empty page with a delay")

                            override fun run() {
                                // The action is launched so that run returns at once; after 1000
                                // ms a fresh empty page is shown through a ToolboxUi looked up at
                                // that moment.
                                scope.launch {
                                    delay(1000)
                                    serviceLocator.getService(ToolboxUi::class.java)
                                        .showUiPage(UiPage(i18n.pnotr("Empty Page")))
                                }
                            }
                        }
                    )
                )

            override val iconResource: ImageResource
                get() = dummyLogo

            override fun beforeShow() {
                visibleFlow.value = true
            }

            override fun afterHide() {
                visibleFlow.value = false
            }
        }

        /**
         * run itself returns normally; the ArithmeticException is thrown inside the launched
         * coroutine, so it is handled by the provider's scope rather than by the caller of run.
         */
        override val additionalPluginActions: StateFlow<List<ActionDescription>>
            = SingleStateFlow(
                listOf(
                    object : RunnableActionDescription {
                        override val label: LocalizableString = i18n.pnotr("1/0")

                        override fun run() {
                            scope.launch {
                                throw ArithmeticException()
                            }
                        }
                    }
                )
            )

        /**
         * Shared between overrideUiPage, which reads it, and the Log In action, which sets it.
         */
        var confirmedDummyPage = false

        inner class OverridePage(title: LocalizableString) : UiPage(title) {
            override val fields: StateFlow<List<UiField>>
                = SingleStateFlow(
                    listOf(
                        LabelField(i18n.pnotr("Just click that button to pretend you logged in"))
                    )
                )

            /**
             * Captures the OverridePage so the anonymous action object below can refer to it;
             * inside that object, this would mean the action instead.
             */
            val page = this

            override val actionButtons: StateFlow<List<RunnableActionDescription>>
                = SingleStateFlow(
                    listOf(
                        object : RunnableActionDescription {
                            override val label: LocalizableString = i18n.pnotr("Log In")

                            // Because the page is not closed automatically, run hides it
                            // explicitly after setting the flag.
                            override val shouldClosePage: Boolean
                                get() = false

                            // The snackbar coroutine runs concurrently with the synchronous steps
                            // that follow, so the page is hidden and the environments page shown
                            // without waiting for either snackbar.
                            override fun run() {
                                scope.launch {
                                    val snackbar =
                                        ui.showSnackbar(
                                            "testing",
                                            i18n.pnotr("Welkom bij Test Snackbar"),
                                            i18n.pnotr("Closing this snackbar should trigger another snackbar"),
                                            i18n.pnotr("Nice")
                                        )

                                    // If the scope was cancelled while the first snackbar was
                                    // open, this throws and the second snackbar is skipped;
                                    // otherwise the first call's result is interpolated into the
                                    // second message.
                                    ensureActive()

                                    ui.showSnackbar(
                                        "testing",
                                        i18n.pnotr("Another Snackbar"),
                                        i18n.pnotr("Great Success! Previous was canceled with $snackbar status"),
                                        i18n.pnotr("Nice")
                                    )
                                }

                                // Set before the page is hidden, so any later overrideUiPage read
                                // returns null and the login page is not offered again.
                                confirmedDummyPage = true

                                val uiService = serviceLocator.getService(ToolboxUi::class.java)
                                uiService.hideUiPage(page)

                                val sshUiService = serviceLocator
                                    .getService(EnvironmentUiPageManager::class.java)

                                sshUiService.showPluginEnvironmentsPage(false)
                            }
                        }
                    )
                )

            override val description: LocalizableString
                = i18n.pnotr("The dummy plugin serves to " +
                        "demo some UI elements and basic capabilities. " +
                        "This description is intentionally long to test UI layout too.")

            override val iconResource: ImageResource
                get() = dummyLogo
        }

        /**
         * Visibility changes are ignored; the page coroutines depend only on the page's own show
         * and hide callbacks.
         */
        override fun setVisible(visibilityState: ProviderVisibilityState) {

        }

        override fun close() {

        }

    }


    companion object {
        /**
         * Loaded once from a classpath resource and shared by the provider and both page types as
         * their icon.
         */
        val dummyLogo = jvmResourceReader().image("dummy-logo.svg")
    }
}
