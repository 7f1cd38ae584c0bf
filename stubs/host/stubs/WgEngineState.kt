// Read-outs of the native engine stand-in's state (stubs/native/wgengine.c) for the tests: the
// config of the running tunnel (null when none runs) and how many reconnects it took.
package stubs

object WgEngineState {
    external fun config(): String?

    external fun reconnects(): Int
}
