// Stand-in for the UI framework's method call (its method name and arguments), which no
// registry here serves; only the members that VpnMethodHandler calls.
package r1

class k_2(
    @JvmField val f: String,
    private val arguments: Map<String, Any?>?,
) {
    @Suppress("UNCHECKED_CAST")
    fun <T> c(key: String): T? = arguments?.get(key) as T?
}
