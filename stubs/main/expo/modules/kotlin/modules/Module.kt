// Stand-in for the Expo modules runtime's module API (see AppContext.kt). Functions run on the
// caller's thread; a thrown exception rejects the call's promise with its message.
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass

@Suppress("FunctionName", "UNCHECKED_CAST")
abstract class Module {
  lateinit var appContext: AppContext
    internal set

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.dispatch(name, body)

  abstract fun definition(): ModuleDefinitionBuilder

  // Extensions rank below the builder's members, so a block without parameters takes the builder's
  // AsyncFunction and a block with typed parameters one of these.
  inline fun <reified R, reified P0> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    register(name, P0::class == Promise::class) { body(it[0] as P0) }
  inline fun <reified R, reified P0, reified P1> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    register(name, P1::class == Promise::class) { body(it[0] as P0, it[1] as P1) }
  inline fun <reified R, reified P0, reified P1, reified P2> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    register(name, P2::class == Promise::class) { body(it[0] as P0, it[1] as P1, it[2] as P2) }
  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> ModuleDefinitionBuilder.AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3) -> R
  ) = register(name, P3::class == Promise::class) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }
  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> ModuleDefinitionBuilder.AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3, P4) -> R
  ) = register(name, P4::class == Promise::class) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }
  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> ModuleDefinitionBuilder.AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3, P4, P5) -> R
  ) = register(name, P5::class == Promise::class) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5)
  }
  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6> ModuleDefinitionBuilder.AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3, P4, P5, P6) -> R
  ) = register(name, P6::class == Promise::class) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5, it[6] as P6)
  }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  var name = ""
    private set
  val functions = HashMap<String, (List<Any?>, Promise) -> Unit>()
  var onCreate: () -> Unit = {}
    private set
  var onDestroy: () -> Unit = {}
    private set
  var onActivityEntersBackground: () -> Unit = {}
    private set
  var view: ViewDefinitionBuilder<*>? = null
    private set

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) {}
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }
  fun OnActivityEntersBackground(body: () -> Unit) { onActivityEntersBackground = body }

  /** A body whose last parameter is a Promise settles it itself; otherwise its value resolves the call. */
  fun register(name: String, settles: Boolean, body: (List<Any?>) -> Any?) {
    functions[name] = { args, promise ->
      try {
        val result = body(if (settles) args + promise else args)
        if (!settles) promise.resolve(result.takeUnless { it == Unit })
      } catch (error: Exception) {
        promise.reject("ERR_FUNCTION_CALL", error.message, error)
      }
    }
  }

  // Function settles a promise here just like AsyncFunction, whereas in Expo a Function returns
  // its value to JavaScript synchronously.
  inline fun <reified R> Function(name: String, crossinline body: () -> R) = register(name, false) { body() }
  inline fun <reified R> AsyncFunction(name: String, crossinline body: () -> R) = register(name, false) { body() }
  fun <T : View> View(type: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(type).apply(block)
  }
}
