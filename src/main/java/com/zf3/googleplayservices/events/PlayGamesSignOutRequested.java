/*
 * An empty event type: it carries no data, so subscribers receive it by its class alone.
 */
package com.zf3.googleplayservices.events;

public class PlayGamesSignOutRequested {
}
