/*
 * One shared string callback that ignores its value and does nothing.
 */
package compose.views

internal object NoOpStringAction : Function1<String, Unit> {

    override fun invoke(value: String) {
        // no-op
    }
}
