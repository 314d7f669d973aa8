// Stand-in for Expo's coroutine-backed async functions (expo-modules-core). The body starts on the
// caller's thread and resumes where its suspension resumes, such as an activity result.
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionBuilder
import expo.modules.kotlin.modules.fromJavaScript
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

inline infix fun <reified P0, R> AsyncFunctionBuilder.Coroutine(noinline body: suspend (P0) -> R) {
  definition.functions[name] = { args ->
    val future = CompletableFuture<Any?>()
    body.startCoroutine(
      fromJavaScript(args.firstOrNull(), P0::class.java) as P0,
      Continuation(EmptyCoroutineContext) { result ->
        result.fold({ future.complete(it) }, { future.completeExceptionally(it) })
      }
    )
    future
  }
}
