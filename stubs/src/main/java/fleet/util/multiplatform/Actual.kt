// Stand-in for the maker's fleet.util.multiplatform.Actual: marks a platform implementation.
package fleet.util.multiplatform

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CLASS, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.BINARY)
annotation class Actual
