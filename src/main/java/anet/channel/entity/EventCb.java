/*
 * Told by a Session of each event its registered mask includes.
 */
package anet.channel.entity;

import anet.channel.Session;

public interface EventCb {
    void onEvent(Session session, EventType eventType, Event event);
}
