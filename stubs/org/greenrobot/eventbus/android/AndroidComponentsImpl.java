// Stand-in for greenrobot EventBus's Android components (its `eventbus` AAR, not served as a jar): without them the jar refuses subscribers on Android; every event is delivered on the posting thread.
package org.greenrobot.eventbus.android;

import org.greenrobot.eventbus.Logger;

public class AndroidComponentsImpl extends AndroidComponents {
	public AndroidComponentsImpl() {
		super(new Logger.JavaLogger("EventBus"), null);
	}
}
