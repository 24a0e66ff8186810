/*
 * Contract for registering a callback that receives the permission results for one request code.
 */
package com.zaldelix.ctr.permissions;

import androidx.core.app.ActivityCompat;

public interface PermissionsManager {
    void addPermissionsResultCallback(final int requestCode,
                                      final ActivityCompat.OnRequestPermissionsResultCallback callback);
}
