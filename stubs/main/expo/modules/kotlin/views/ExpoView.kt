// Stand-in for the Expo modules runtime's views (see ../AppContext.kt).
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  open val shouldUseAndroidLayout = false
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<T : View>(val type: KClass<T>) {
  val props = HashMap<String, (View, Any?) -> Unit>()
  var onViewDestroys: (T) -> Unit = {}
    private set

  fun Events(vararg names: String) {}
  inline fun <reified P> Prop(name: String, crossinline body: (T, P) -> Unit) {
    // The value is cast as passed, whereas Expo converts the JavaScript prop to P.
    props[name] = { view, value -> body(view as T, value as P) }
  }
  fun OnViewDestroys(body: (T) -> Unit) { onViewDestroys = body }
}
