/*
 * Jackson-mapped record for one day of an astronomy object: its date, its moon phase and its list
 * of events, with unknown JSON properties ignored.
 */
package com.quavevia.maxstone.utils.astronomy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AstronomyObjectDay {
    /**
     * Kept as the raw text from the JSON, as is moonphase; no date format is applied here.
     */
    String date;
    List<AstronomyObjectEvent> events;
    String moonphase;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<AstronomyObjectEvent> getEvents() {
        return events;
    }

    public void setEvents(List<AstronomyObjectEvent> events) {
        this.events = events;
    }

    public String getMoonphase() {
        return moonphase;
    }

    public void setMoonphase(String moonphase) {
        this.moonphase = moonphase;
    }

    @Override
    public String toString() {
        return "AstronomyObjectDay{" +
                "date='" + date + '\'' +
                ", events=" + events +
                ", moonphase='" + moonphase + '\'' +
                '}';
    }
}
