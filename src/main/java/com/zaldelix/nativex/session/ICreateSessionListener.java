/*
 * Callback reporting whether a session request produced a session id.
 */
package com.zaldelix.nativex.session;

public interface ICreateSessionListener
{
    public void createSuccess(String a_sessionId);
    public void createFailed();
}
