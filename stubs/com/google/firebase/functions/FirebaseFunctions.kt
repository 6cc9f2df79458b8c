// Stand-in for com.google.firebase.functions (Cloud Functions callables), which is not served here and
// runs on a server. getHttpsCallable(name).call(data) runs the handler registered under that name
// in this process, with the signed-in user as the caller (a callable's auth context); a name with
// no handler fails with NOT_FOUND, as an undeployed function does. The handlers are the server
// side and are registered by the code that implements them (CollaborativeTimetableFunctions.kt
// for the shared-timetable callables).
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import java.util.concurrent.ConcurrentHashMap

class FirebaseFunctions private constructor() {

    /** The server side of one callable: answers [data] sent by [caller] (null when signed out). */
    fun interface Handler {
        fun handle(data: Any?, caller: FirebaseUser?): Any?
    }

    private val handlers = ConcurrentHashMap<String, Handler>()

    fun register(name: String, handler: Handler) {
        handlers[name] = handler
    }

    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(this, name)

    internal fun call(name: String, data: Any?): Task<HttpsCallableResult> {
        val handler = handlers[name]
            ?: return Tasks.forException(FirebaseFunctionsException("NOT_FOUND", FirebaseFunctionsException.Code.NOT_FOUND))
        return try {
            Tasks.forResult(HttpsCallableResult(handler.handle(data, FirebaseAuth.getInstance().currentUser)))
        } catch (e: FirebaseFunctionsException) {
            Tasks.forException(e)
        } catch (e: Exception) {
            Tasks.forException(FirebaseFunctionsException("INTERNAL", FirebaseFunctionsException.Code.INTERNAL, e))
        }
    }

    companion object {
        private val sharedInstance by lazy { FirebaseFunctions().also(CollaborativeTimetableFunctions::register) }

        @JvmStatic
        fun getInstance(): FirebaseFunctions = sharedInstance
    }
}

class HttpsCallableReference internal constructor(private val functions: FirebaseFunctions, private val name: String) {
    fun call(data: Any?): Task<HttpsCallableResult> = functions.call(name, data)
}

class HttpsCallableResult internal constructor(val data: Any?)

class FirebaseFunctionsException : FirebaseException {
    val code: Code

    constructor(message: String, code: Code) : super(message) {
        this.code = code
    }

    constructor(message: String, code: Code, cause: Throwable) : super(message, cause) {
        this.code = code
    }

    enum class Code { NOT_FOUND, INTERNAL }
}
