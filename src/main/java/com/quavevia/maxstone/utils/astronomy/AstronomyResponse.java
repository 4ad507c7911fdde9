/*
 * Top-level object that Jackson builds from the astronomy service's JSON. Both lists keep null
 * when the JSON omits them, so a reader must check for null as well as for empty.
 */
package com.quavevia.maxstone.utils.astronomy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The astronomy service's answer: its errors, or the places asked for. Unknown JSON fields are
 * skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AstronomyResponse {
    List<String> errors;
    /**
     * In the JSON each entry nests the astronomy data as
     * locations[0].astronomy.objects[0].days[0]. That is the path DrawerTest walks to find today's
     * moon.
     */
    List<Location> locations;

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }

    public List<Location> getLocations() {
        return locations;
    }

    public void setLocations(List<Location> locations) {
        this.locations = locations;
    }

    @Override
    public String toString() {
        return "AstronomyResponse{" +
                "errors=" + errors +
                ", locations=" + locations +
                '}';
    }
}
