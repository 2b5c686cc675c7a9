// Stand-in for the Expo modules runtime (see ../../AppContext.kt): no style props reach a view here.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.views.ViewDefinitionBuilder

@Suppress("FunctionName")
fun ViewDefinitionBuilder<*>.UseCSSProps() {}
