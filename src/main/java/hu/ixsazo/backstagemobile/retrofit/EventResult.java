/*
 * Wraps the events list from the events endpoint; it is null if the key is absent.
 */
package hu.ixsazo.backstagemobile.retrofit;

import java.util.List;

public class EventResult {
    private List<Event> events;

    public List<Event> getEvents() {
        return events;
    }
}
