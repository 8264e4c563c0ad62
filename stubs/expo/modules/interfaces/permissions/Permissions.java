// Stand-in for Expo's permissions interface (expo.modules.interfaces.permissions): asks the host
// for Android permissions and hands the answers to a listener.
package expo.modules.interfaces.permissions;

public interface Permissions {
  void askForPermissions(PermissionsResponseListener responseListener, String... permissions);
}
