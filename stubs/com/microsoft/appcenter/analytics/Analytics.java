// Stand-in for AppCenter Analytics (a service, not rebuilt): only started, by its class.
package com.microsoft.appcenter.analytics;

public class Analytics {
}
