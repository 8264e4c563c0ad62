// Stand-in for Expo's PermissionsResponseListener: gets each asked permission's answer by name.
package expo.modules.interfaces.permissions;

import java.util.Map;

public interface PermissionsResponseListener {
  void onResult(Map<String, PermissionsResponse> result);
}
