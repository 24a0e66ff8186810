// Stand-in for AppCenter's consumer of a future's value.
package com.microsoft.appcenter.utils.async;

public interface AppCenterConsumer<T> {
	void accept(T value);
}
