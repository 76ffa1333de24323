/*
 * Creates main-looper Handlers that are asynchronous when the platform allows it. createHandler
 * uses Handler.createAsync on API 28 and later; otherwise it uses the three-argument constructor
 * with the async flag, and it falls back to a plain Handler when that constructor does not exist.
 * mainHandlerWrapper calls it once when the object initialises and stays null on any failure.
 */
package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainHandlers {

    @Volatile
    private var choreographer: Choreographer? = null

    // Built eagerly on the main looper; stays null when that fails
    private val mainHandlerWrapper: HandlerWrapper? = runCatching {
        HandlerWrapper(createHandler(Looper.getMainLooper()), false)
    }.getOrNull()

    // Reflectively invocation of Handler constructors
    fun createHandler(looper: Looper): Handler {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        }
        val constructor = try {
            Handler::class.java.getDeclaredConstructor(Looper::class.java,
                Handler.Callback::class.java, java.lang.Boolean.TYPE)
        } catch (ignored: NoSuchMethodException) {
            return Handler(looper)
        }
        // The null argument is the callback, and true is the async flag.
        return constructor.newInstance(looper, null, true)
    }
}
