// Stand-in for the UI framework's method-call result, which no registry here serves: a(value)
// answers success, b(code, message, details) an error, c() not implemented.
package r1

interface l_2 {
    fun a(value: Any?)

    fun b(code: String, message: String?, details: Any?)

    fun c()
}
