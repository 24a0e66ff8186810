// Stand-in for androidx.core's NotificationCompat (an AAR no registry serves as a jar): a Builder that builds an android.app.Notification, with the members the project calls.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {
	public static class Builder {
		private final Notification.Builder builder;

		public Builder(Context context) {
			builder = new Notification.Builder(context);
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			builder.setLargeIcon(icon);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Builder setTicker(CharSequence text) {
			builder.setTicker(text);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setWhen(long when) {
			builder.setWhen(when);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setChannelId(String channelId) {
			// androidx applies the channel only from Android 8.0; this stub calls the platform
			// setter, which exists only from API 26.
			builder.setChannelId(channelId);
			return this;
		}

		public Builder setDefaults(int defaults) {
			builder.setDefaults(defaults);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}
}
