/*
 * Maps one element of the response's locations array. The coordinates go to the nested Geo and the
 * object data to Astronomy, each bound by Jackson through its setters. Every level carries its own
 * ignoreUnknown, so extra fields anywhere in the element are skipped.
 */
package com.quavevia.maxstone.utils.astronomy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One place of the response: where it is and its astronomy. Unknown JSON fields are skipped
 * instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Location {
    Geo geo;
    Astronomy astronomy;

    public Geo getGeo() {
        return geo;
    }

    public void setGeo(Geo geo) {
        this.geo = geo;
    }

    public Astronomy getAstronomy() {
        return astronomy;
    }

    public void setAstronomy(Astronomy astronomy) {
        this.astronomy = astronomy;
    }

    @Override
    public String toString() {
        return "Location{" +
                "geo=" + geo +
                ", astronomy=" + astronomy +
                '}';
    }

    /**
     * Repeated here because a class-level Jackson annotation on Location does not apply to this
     * nested class.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Geo {
        /**
         * Boxed so that a missing coordinate stays null instead of reading as 0.0, which is a real
         * position on the equator or the prime meridian.
         */
        Double latitude;
        Double longitude;

        public Double getLatitude() {
            return latitude;
        }

        public void setLatitude(Double latitude) {
            this.latitude = latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

        public void setLongitude(Double longitude) {
            this.longitude = longitude;
        }

        @Override
        public String toString() {
            return "Geo{" +
                    "latitude=" + latitude +
                    ", longitude=" + longitude +
                    '}';
        }
    }
}
