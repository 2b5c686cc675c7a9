// Stand-in for the Expo modules runtime's permissions (see ../../kotlin/AppContext.kt).
package expo.modules.interfaces.permissions

import expo.modules.kotlin.Promise

interface Permissions {
  fun hasGrantedPermissions(vararg permissions: String): Boolean

  companion object {
    fun askForPermissionsWithPermissionsManager(permissionsManager: Permissions?, promise: Promise, vararg permissions: String) {
      if (permissionsManager == null) return promise.reject("E_NO_PERMISSIONS", "Permissions are unavailable", null)
      val granted = permissionsManager.hasGrantedPermissions(*permissions)
      // Expo's answer also carries expires and canAskAgain.
      promise.resolve(mapOf("status" to if (granted) "granted" else "denied", "granted" to granted))
    }
  }
}
