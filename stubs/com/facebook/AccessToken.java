// Stand-in for the Facebook SDK's access token: the local user's, with the permissions granted at login.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class AccessToken {
	private static volatile AccessToken current;
	private final String userId;
	private final Set<String> permissions;

	public AccessToken(String userId, Collection<String> permissions) {
		this.userId = userId;
		this.permissions = Collections.unmodifiableSet(new LinkedHashSet<String>(permissions));
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		current = token;
	}

	/** The granted permissions. */
	public Set<String> getPermissions() {
		return permissions;
	}

	/** The declined permissions: none, as the login grants what is asked. */
	public Set<String> getDeclinedPermissions() {
		return Collections.<String>emptySet();
	}

	/** The user id. */
	public String getUserId() {
		return userId;
	}
}
