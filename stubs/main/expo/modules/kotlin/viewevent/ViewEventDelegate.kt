// Stand-in for the Expo modules runtime's view events (see ../AppContext.kt): the event takes the
// property's name.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

fun interface ViewEventCallback<T> {
  operator fun invoke(arg: T)
}

@Suppress("FunctionName")
fun ExpoView.EventDispatcher() = ViewEventDelegate(this)

class ViewEventDelegate(private val view: ExpoView) {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>) =
    ViewEventCallback<Map<String, Any>> { view.appContext.dispatch(property.name, it) }
}
