// Stand-in for Flutter's method channel, which no registry here serves: only its call handler and
// call result. success(value) answers success, error(code, message, details) an error,
// notImplemented() not implemented.
package io.flutter.plugin.common

/**
 * Takes no messenger or name, unlike Flutter's constructor.
 */
class MethodChannel {
    interface Result {
        fun success(value: Any?)

        fun error(code: String, message: String?, details: Any?)

        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }
}
