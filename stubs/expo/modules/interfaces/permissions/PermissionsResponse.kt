// Stand-in for Expo's PermissionsResponse and PermissionsStatus: one permission's answer.
package expo.modules.interfaces.permissions

enum class PermissionsStatus {
  GRANTED,
  DENIED,
  UNDETERMINED,
}

data class PermissionsResponse(val status: PermissionsStatus, val canAskAgain: Boolean = true)
