/*
 * Holds one event of an astronomy day as Jackson fills it through the setters. The primitive hour
 * and min keep Java's default 0 when the JSON lacks them. The boxed illuminated value can tell
 * "absent" from a number.
 */
package com.quavevia.maxstone.utils.astronomy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One event of a day: "rise" and "set" give the time, "meridian" the illuminated part. Unknown
 * JSON fields are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AstronomyObjectEvent {
    String type;
    /**
     * A missing hour and min read as 00:00, which cannot be told apart from a real midnight event.
     */
    int hour;
    int min;
    /**
     * Null when the JSON has no "illuminated" field.
     */
    Double illuminated;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public Double getIlluminated() {
        return illuminated;
    }

    public void setIlluminated(Double illuminated) {
        this.illuminated = illuminated;
    }

    @Override
    public String toString() {
        // Prints the time unpadded, e.g. hour=7, min=5. DrawerTest formats the same fields with
        // %02d as 07:05.
        return "AstronomyObjectEvent{" +
                "type='" + type + '\'' +
                ", hour=" + hour +
                ", min=" + min +
                ", illuminated=" + illuminated +
                '}';
    }
}
