// Stand-in for Google Play services' Drive: the API that saved games need.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;

public final class Drive {
	public static final Api API = new Api();
}
