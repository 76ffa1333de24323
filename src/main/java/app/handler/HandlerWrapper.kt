package app.handler

import android.os.Handler

/** A main-thread handler as MainHandlers builds it, with whether its work may run at once. */
class HandlerWrapper(val handler: Handler, val invokeImmediately: Boolean)
