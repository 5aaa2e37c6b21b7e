// Stands in for the library's shared default-values object.
package defaults

class DefaultValues {
    companion object {
        @JvmField
        val DEFAULT = DefaultValues()
    }
}
