// Stand-in for AppCenter's future: a value that is already there, handed to each consumer.
package com.microsoft.appcenter.utils.async;

public class AppCenterFuture<T> {
	private final T value;

	public AppCenterFuture(T value) {
		this.value = value;
	}

	/** Hands the value to the consumer. */
	public void thenAccept(AppCenterConsumer<T> consumer) {
		consumer.accept(value);
	}
}
