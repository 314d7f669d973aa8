// Stand-in for Expo's module definition DSL (expo-modules-core): it records the name, functions,
// destroy hooks and activity contracts that AppContext uses.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.util.concurrent.CompletableFuture

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class ModuleDefinitionBuilder {
  var name = ""
  val functions = HashMap<String, (List<Any?>) -> Any?>()
  val onDestroy = mutableListOf<() -> Unit>()
  val activityContracts = mutableListOf<AppContext.() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  // sendEvent carries any event by name, so the declared names are not kept.
  @Suppress("UNUSED_PARAMETER")
  fun Events(vararg names: String) {}

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  // Not generic, or every call without an argument would be ambiguous beside the form below.
  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { promise { body() } }
  }

  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    functions[name] = { args -> promise { body(fromJavaScript(args.firstOrNull(), P0::class.java) as P0) } }
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  fun RegisterActivityContracts(body: AppContext.() -> Unit) {
    activityContracts += body
  }
}

class AsyncFunctionBuilder(val definition: ModuleDefinitionBuilder, val name: String)

fun promise(body: () -> Any?): CompletableFuture<Any?> {
  val future = CompletableFuture<Any?>()
  try {
    future.complete(body())
  } catch (t: Throwable) {
    future.completeExceptionally(t)
  }
  return future
}

// A JavaScript object becomes the Record, setting only the fields it holds so that the others
// keep their defaults; JavaScript numbers become the Int that a field asks for.
fun fromJavaScript(value: Any?, type: Class<*>): Any? = when {
  value is Map<*, *> && Record::class.java.isAssignableFrom(type) ->
    type.getDeclaredConstructor().newInstance().also { record ->
      type.declaredFields.filter { it.isAnnotationPresent(Field::class.java) && value.containsKey(it.name) }
        .forEach { field ->
          field.isAccessible = true
          field.set(record, fromJavaScript(value[field.name], field.type))
        }
    }
  value is Number && (type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType) -> value.toInt()
  else -> value
}
