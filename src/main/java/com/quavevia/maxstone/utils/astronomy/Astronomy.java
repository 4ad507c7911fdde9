/*
 * Root of a Jackson-mapped astronomy JSON document holding a list of objects, each with per-day
 * data; unknown JSON properties are skipped instead of failing deserialization.
 */
package com.quavevia.maxstone.utils.astronomy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Astronomy {
    List<AstronomyObject> objects;

    public List<AstronomyObject> getObjects() {
        return objects;
    }

    public void setObjects(List<AstronomyObject> objects) {
        this.objects = objects;
    }

    @Override
    public String toString() {
        return "Astronomy{" +
                "objects=" + objects +
                '}';
    }
}
