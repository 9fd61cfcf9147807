package app.renrebex

// Helper class to pass a callback function on as a player event listener
class CallbackAdapter(private val callback: (Map<String, Any?>) -> Unit) : (Map<String, Any?>) -> Unit {
     /**
      * Passes the event map unchanged to the wrapped callback.
      */
     public override fun invoke(value: Map<String, Any?>): Unit {
        callback(value)
    }
}
