/*
 * Jackson-mapped entry for one named astronomy object and its list of per-day records, with
 * unknown JSON properties ignored. Its fields are package-private, so Jackson fills them through
 * the public setters.
 */
package com.quavevia.maxstone.utils.astronomy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AstronomyObject {
    String name;
    List<AstronomyObjectDay> days;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<AstronomyObjectDay> getDays() {
        return days;
    }

    public void setDays(List<AstronomyObjectDay> days) {
        this.days = days;
    }

    @Override
    public String toString() {
        return "AstronomyObject{" +
                "name='" + name + '\'' +
                ", days=" + days +
                '}';
    }
}
