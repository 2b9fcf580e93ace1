/*
 * One shared callback that takes no argument and does nothing.
 */
package compose.views

@Suppress("unused")
internal object NoOpAction : Function0<Unit> {
    override fun invoke() { /* no-op */ }
}
