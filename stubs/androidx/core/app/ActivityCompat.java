// Stand-in for androidx.core's ActivityCompat (an AAR no registry serves as a jar): the members the project uses.
package androidx.core.app;

public class ActivityCompat {
	public interface OnRequestPermissionsResultCallback {
		void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}
}
