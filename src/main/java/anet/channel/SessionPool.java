/*
 * Holds the sessions in use, keyed by host, in one shared instance whose methods are all
 * synchronized. A host's list is created on its first add and dropped once it is empty. Reads
 * return copies, so callers iterate without holding the lock.
 */
package anet.channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sessions in use, by host.
 */
public class SessionPool {
    private static final SessionPool instance = new SessionPool();

    private final Map<String, List<Session>> connMap = new HashMap<String, List<Session>>();

    public static SessionPool getInstance() {
        return instance;
    }

    public synchronized void add(String host, Session session) {
        List<Session> list = connMap.get(host);
        if (list == null) {
            list = new ArrayList<Session>();
            connMap.put(host, list);
        }
        // Duplicates are checked by equals, which Session does not override, so the same object is
        // never added twice.
        if (!list.contains(session)) {
            list.add(session);
        }
    }

    public synchronized void remove(String host, Session session) {
        List<Session> list = connMap.get(host);
        if (list != null) {
            list.remove(session);
            if (list.isEmpty()) {
                connMap.remove(host);
            }
        }
    }

    /**
     * Returns null, not an empty list, when the host has no sessions; SessionCenter checks for
     * this.
     */
    public synchronized List<Session> getConnList(String host) {
        List<Session> list = connMap.get(host);
        return list == null ? null : new ArrayList<Session>(list);
    }

    public synchronized List<Session> getAllSessions() {
        List<Session> all = new ArrayList<Session>();
        for (List<Session> list : connMap.values()) {
            all.addAll(list);
        }
        return all;
    }
}
