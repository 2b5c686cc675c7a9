// Stand-in for the Expo modules runtime (expo-modules-core), whose JSI native library can't run on
// the JVM: the members the modules call, and ExpoHost, the host side that the app's runtime plays.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import androidx.core.content.ContextCompat
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.views.ViewDefinitionBuilder
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class AppContext(val reactContext: Context?, var currentActivity: Activity?) {
  // No permission dialog can show here, so a request answers from the context's grant state.
  val permissions: Permissions? = reactContext?.let { context ->
    object : Permissions {
      override fun hasGrantedPermissions(vararg permissions: String) =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }
  }
  internal var dispatch: (String, Map<String, Any?>) -> Unit = { _, _ -> }
}

interface Promise {
  fun resolve(value: Any?)
  /**
   * Expo's Promise also has a reject taking a CodedException, absent here.
   */
  fun reject(code: String, message: String?, cause: Throwable?)
}

/** The host side: creates modules over the application and the current activity, as the app's runtime does. */
class ExpoHost(application: Context, activity: Activity?) {
  val appContext = AppContext(application, activity)
  /** Every event that a module or one of its views sent, as (event name, body). */
  val events: MutableList<Pair<String, Map<String, Any?>>> = Collections.synchronizedList(mutableListOf())
  private val modules = mutableListOf<ModuleDefinitionBuilder>()

  init {
    appContext.dispatch = { name, body -> events += name to body }
  }

  fun create(module: Module): HostedModule {
    module.appContext = appContext
    return HostedModule(module.definition().also { modules += it; it.onCreate() }, appContext)
  }

  fun enterBackground() = modules.forEach { it.onActivityEntersBackground() }

  fun destroy() = modules.forEach { it.onDestroy() }
}

class HostedModule(val definition: ModuleDefinitionBuilder, private val appContext: AppContext) {
  fun call(name: String, vararg args: Any?) = HostPromise().also { definition.functions.getValue(name)(args.toList(), it) }

  fun createView(context: Context): View = definition.view!!.type.java
    .getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  fun setProp(view: View, name: String, value: Any?) = definition.view!!.props.getValue(name)(view, value)

  @Suppress("UNCHECKED_CAST")
  fun destroyView(view: View) = (definition.view as ViewDefinitionBuilder<View>).onViewDestroys(view)
}

/** The promise a call gets; the first resolve or reject settles it. */
class HostPromise : Promise {
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  val isSettled get() = settled.count == 0L

  override fun resolve(value: Any?) = settle { this.value = value }

  override fun reject(code: String, message: String?, cause: Throwable?) = settle { this.code = code; this.message = message }

  @Synchronized private fun settle(record: () -> Unit) {
    if (!isSettled) { record(); settled.countDown() }
  }

  fun await(seconds: Long = 10) = apply { check(settled.await(seconds, TimeUnit.SECONDS)) { "The call did not settle" } }

  override fun toString() = when {
    code != null -> "rejected $code: $message"
    isSettled -> "resolved $value"
    else -> "pending"
  }
}
