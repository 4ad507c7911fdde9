/*
 * Answers moon queries on a loopback HTTP server. start creates the server once and returns the
 * /astronomy URL; handle splits the raw query and URL-decodes each value; answer checks the query
 * and builds the nested map that Jackson writes as JSON. day uses commons-suncalc for rise, set
 * and phase, and scans all 1440 minutes for the highest altitude with its illuminated percentage.
 * A bad query still gets status 200, with an errors list. After stop, start reopens on the port
 * the first start got.
 */
package com.quavevia.maxstone.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.shredzone.commons.suncalc.MoonIllumination;
import org.shredzone.commons.suncalc.MoonPhase;
import org.shredzone.commons.suncalc.MoonPosition;
import org.shredzone.commons.suncalc.MoonTimes;

/**
 * STAND-IN for the astronomy web service that SunMoonUtils asks for the moon: a small HTTP server
 * on this machine. For the place (placeid "+lat+lon") and each day from startdt to enddt it
 * answers the moon's rise and set, its meridian with the illuminated percentage, and the day's
 * phase, computed by commons-suncalc in this machine's time zone, in the JSON shape of the app's
 * astronomy beans. A malformed query gets an error. The system property maxstone.astronomy.url
 * points the app at it.
 */
public class AstronomyServer {
    private static final Pattern PLACE = Pattern.compile("([+-]\\d+(?:\\.\\d+)?)([+-]\\d+(?:\\.\\d+)?)");
    private static HttpServer server;
    private static int port;
    /** How many questions the server has answered. */
    public static final AtomicInteger requests = new AtomicInteger();

    /** Starts the server, once for the whole run, and returns the URL that the app asks. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/astronomy", AstronomyServer::handle);
            server.start();
            port = server.getAddress().getPort();
        }
        return "http://127.0.0.1:" + port + "/astronomy";
    }

    /** The service goes down; start() brings it back on the same port. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Object answer;
        try {
            answer = answer(query);
        } catch (RuntimeException e) {
            answer = Collections.singletonMap("errors", Collections.singletonList("bad query: " + e.getMessage()));
        }
        byte[] body = new ObjectMapper().writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static Map<String, Object> answer(Map<String, String> query) {
        if (!"moon".equals(query.get("object")) || !"js".equals(query.get("out"))) {
            throw new IllegalArgumentException("object=moon and out=js are needed");
        }
        Matcher place = PLACE.matcher(String.valueOf(query.get("placeid")));
        if (!place.matches()) {
            throw new IllegalArgumentException("placeid");
        }
        double latitude = Double.parseDouble(place.group(1));
        double longitude = Double.parseDouble(place.group(2));
        LocalDate start = LocalDate.parse(query.get("startdt"));
        LocalDate end = LocalDate.parse(query.get("enddt"));
        ZoneId zone = ZoneId.systemDefault();

        List<Map<String, Object>> days = new ArrayList<>();
        for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
            days.add(day(day, zone, latitude, longitude));
        }
        Map<String, Object> moon = new LinkedHashMap<>();
        moon.put("name", "moon");
        moon.put("days", days);
        Map<String, Object> geo = new LinkedHashMap<>();
        geo.put("latitude", latitude);
        geo.put("longitude", longitude);
        Map<String, Object> location = new LinkedHashMap<>();
        location.put("geo", geo);
        location.put("astronomy", Collections.singletonMap("objects", Collections.singletonList(moon)));
        return Collections.singletonMap("locations", Collections.singletonList(location));
    }

    private static Map<String, Object> day(LocalDate day, ZoneId zone, double latitude, double longitude) {
        ZonedDateTime midnight = day.atStartOfDay(zone);
        List<Map<String, Object>> events = new ArrayList<>();
        MoonTimes times = MoonTimes.compute().on(midnight).at(latitude, longitude).oneDay().execute();
        if (times.getRise() != null) {
            events.add(event("rise", times.getRise()));
        }
        if (times.getSet() != null) {
            events.add(event("set", times.getSet()));
        }
        // The meridian: the minute of the day at which the moon stands highest.
        ZonedDateTime meridian = midnight;
        double highest = -90;
        for (int minute = 0; minute < 24 * 60; minute++) {
            ZonedDateTime t = midnight.plusMinutes(minute);
            double altitude = MoonPosition.compute().on(t).at(latitude, longitude).execute().getAltitude();
            if (altitude > highest) {
                highest = altitude;
                meridian = t;
            }
        }
        MoonIllumination light = MoonIllumination.compute().on(meridian).execute();
        Map<String, Object> transit = event("meridian", meridian);
        transit.put("illuminated", Math.round(light.getFraction() * 1000) / 10.0);
        events.add(transit);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("date", day.toString());
        out.put("events", events);
        out.put("moonphase", phaseName(light.getClosestPhase()));
        return out;
    }

    private static Map<String, Object> event(String type, ZonedDateTime time) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("type", type);
        event.put("hour", time.getHour());
        event.put("min", time.getMinute());
        return event;
    }

    /** The phase's name as the service spells it: "fullmoon", "thirdquarter" and so on. */
    private static String phaseName(MoonPhase.Phase phase) {
        if (phase == MoonPhase.Phase.LAST_QUARTER) {
            return "thirdquarter";
        }
        return phase.name().toLowerCase().replace("_", "");
    }
}
