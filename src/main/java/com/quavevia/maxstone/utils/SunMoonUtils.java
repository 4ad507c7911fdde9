/*
 * Works out today's sunrise and sunset locally, and today's moonrise, moonset, phase and
 * illumination from a web astronomy service whose responses are cached in StorageUtils. getSunInfo
 * is a plain calculation with no shared state. getMoonInfo first parses the cached response and
 * only calls the service when that yields nothing for today. A successful download is stored
 * together with the requested coordinates, and a later cache read then checks how far the
 * response's place is from the new position. A static lock makes sure only one thread fetches at a
 * time.
 */
package com.quavevia.maxstone.utils;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quavevia.maxstone.utils.astronomy.Astronomy;
import com.quavevia.maxstone.utils.astronomy.AstronomyObject;
import com.quavevia.maxstone.utils.astronomy.AstronomyObjectDay;
import com.quavevia.maxstone.utils.astronomy.AstronomyObjectEvent;
import com.quavevia.maxstone.utils.astronomy.AstronomyResponse;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class SunMoonUtils {
	
	private static final String TAG = "SunMoonUtils";
	/** The astronomy service; the system property maxstone.astronomy.url points the app at another one. */
	private static final String API_URL = System.getProperty("maxstone.astronomy.url", "https://api.xmltime.com/astronomy");
	/**
	 * Lower bound on distance in the skip test below, so small distances never cause a location to
	 * be skipped.
	 */
	private static final Double MIN_DEVIATION = 1d;

	public static class SunInfo {
		public Calendar rise;
		public Calendar set;
	}
	
	/**
	 * Any field stays null when the matching day or event is missing from the response.
	 */
	public static class MoonInfo {
		public Calendar rise, set;
		public String moonphase;
		public Double illuminate;
		
		@Override
		public String toString() {
			return "MoonInfo{" +
			"rise=" + rise +
			", set=" + set +
			", moonphase='" + moonphase + '\'' +
			", illuminate=" + illuminate +
			'}';
		}
	}
	
	/**
	 * Uses the device's default time zone and the current date; the official sunrise and sunset
	 * calendars come from the calculator library.
	 */
	public static SunInfo getSunInfo(final double latitude,  
            final double longitude) {

		final Location location = new Location(latitude, longitude);

		final SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(location, TimeZone.getDefault());

		final SunInfo sunInfo = new SunInfo();
		Calendar now = Calendar.getInstance();
		sunInfo.rise = calculator.getOfficialSunriseCalendarForDate(now);
		sunInfo.set = calculator.getOfficialSunsetCalendarForDate(now);
		return sunInfo;
	}
	/**
	 * Shared by all callers of getMoonInfo so that concurrent cache misses lead to a single web
	 * request.
	 */
	private static ReentrantLock lock = new ReentrantLock();

	/**
	 * Uses double-checked locking: a cheap cache read without the lock, then a second read under
	 * the lock, because another thread may have filled the cache while this one waited. Returns
	 * null when both the cache and the web give nothing. Throws InterruptedException if the thread
	 * is interrupted while waiting for the lock.
	 */
	public static MoonInfo getMoonInfo(final double latitude, final double longitude) throws InterruptedException {
		Calendar today = Calendar.getInstance();
		MoonInfo moonInfo = getMoonInfoCache(today,latitude,longitude);
		if(moonInfo == null){
			lock.lockInterruptibly();
			try {
				moonInfo = getMoonInfoCache(today,latitude,longitude);
				if(moonInfo == null){
					moonInfo = getMoonInfoFromWeb(today,latitude,longitude);
				}
			} finally {
				lock.unlock();
			}
		}
		return moonInfo;
	}

	/**
	 * Asks for seven days of moon data starting today. The place id is the signed coordinates with
	 * two decimals, e.g. 51.5 and -0.12 give +51.50-0.12, sent as %2B51.50-0.12. Returns null on
	 * network failure, an empty body or service errors, and caches nothing in those cases.
	 */
	private static MoonInfo getMoonInfoFromWeb(Calendar today, double latitude, double longitude) {
		Log.v(TAG,"getMoonInfoFromWeb");
		RestTemplate restTemplate = new RestTemplate();
        if(restTemplate.getRequestFactory() instanceof SimpleClientHttpRequestFactory){
            SimpleClientHttpRequestFactory clientHttpRequestFactory = (SimpleClientHttpRequestFactory) restTemplate.getRequestFactory();
            clientHttpRequestFactory.setConnectTimeout(5000);
            clientHttpRequestFactory.setReadTimeout(5000);
        }

		// startDate must be taken before the add below, because the add changes the caller's
		// Calendar in place.
		String startDate = formatDate(today);
		today.add(Calendar.DAY_OF_MONTH, 7);
		String endDate = formatDate(today);

		// Add the Jackson message converter
		restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());

		// the URI is built as already encoded, so the '+' signs of the place id are escaped by hand
		URI uri = UriComponentsBuilder.fromUriString(API_URL)
				.queryParam("accesskey","YOUR_ACCESS_KEY")
				.queryParam("secretkey","YOUR_SECRET_KEY")
				.queryParam("out","js")
				.queryParam("object","moon")
				.queryParam("placeid", String.format(Locale.US, "%+.2f%+.2f",latitude,longitude).replace("+","%2B"))
				.queryParam("startdt",startDate)
				.queryParam("enddt",endDate)
				.queryParam("types","all")
				.build(true).toUri();
		// The secretkey value is masked so it never reaches the log.
		Log.v(TAG,"uri:"+uri.toString().replaceAll("secretkey=[^&]*", "secretkey=***"));
		// Make the HTTP GET request, marshaling the response to an AstronomyResponse
		AstronomyResponse responseEntity = null;
		try {
			// Any exception is only logged; a null result then makes the method return null.
			responseEntity = restTemplate.getForObject(uri, AstronomyResponse.class);
		} catch (Exception e){
			Log.e(TAG,"network error",e);
		}
		if(responseEntity == null){
			return null;
		}
		if( !CollectionUtils.isEmpty(responseEntity.getErrors())) {
			Log.e(TAG, "RESPONSE error:" +responseEntity.getErrors());
			return null;
		}
		// Stores before parsing. The last stored position therefore equals the requested one, so
		// in this path the deviation and distance below are the same and the skip test cannot
		// fire.
		handleResponse(responseEntity, latitude, longitude);
		return  getMoonInfoFromAstronomyResponse(responseEntity,startDate,latitude,longitude);
	}

	/**
	 * Saves the whole response as JSON plus the coordinates it was fetched for. If serialization
	 * fails, nothing is stored, including the coordinates.
	 */
	private static void handleResponse(AstronomyResponse responseEntity, double latitude, double longitude) {
		try {
			String responseString = new ObjectMapper().writer().writeValueAsString(responseEntity);
			Log.d(TAG,"responseString:"+responseString);
			StorageUtils.store(StoreKey.MOON_INFO,responseString);
			StorageUtils.store(StoreKey.MOON_INFO_LATITUDE,latitude);
			StorageUtils.store(StoreKey.MOON_INFO_LONGITUDE,longitude);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns today's moon data from the first usable location. Here today is a yyyy-MM-dd string
	 * compared for exact equality, and null means no entry was found or an error occurred.
	 */
	private static MoonInfo getMoonInfoFromAstronomyResponse(AstronomyResponse responseObj, String today, double latitude, double longitude) {
		if(CollectionUtils.isEmpty(responseObj.getLocations())){
			return null;
		}

		try {
			// Position of the last successful download; compared with the requested position to
			// decide whether cached data is still close enough.
			Double lastLatitude = StorageUtils.getDoubleValue(StoreKey.MOON_INFO_LATITUDE);
			Double lastLongitude = StorageUtils.getDoubleValue(StoreKey.MOON_INFO_LONGITUDE);

			for (com.quavevia.maxstone.utils.astronomy.Location loc : responseObj.getLocations()) {
				Astronomy astronomy = loc.getAstronomy();

				if (astronomy == null || CollectionUtils.isEmpty(astronomy.getObjects())) {
					continue;
				}
				Double responseLatitude = loc.getGeo().getLatitude();
				Double responseLongitude = loc.getGeo().getLongitude();
				Double deviation = Utils.calcDist(responseLatitude, responseLongitude, lastLatitude, lastLongitude);
				// A location is skipped when 1.5 × deviation < distance and distance >
				// MIN_DEVIATION, with both values non-null. Example: deviation 2, distance 4 gives
				// 3 < 4 and 4 > 1, so it is skipped; distance 0.8 would be kept.
				Double distance = Utils.calcDist(responseLatitude, responseLongitude, latitude, longitude);

				// skip data that belongs to a place too far from the requested position
				if (deviation != null && distance != null && deviation*1.5 < distance && distance > MIN_DEVIATION) {
					Log.v(TAG, "distance > deviation , deviation:" + deviation + ", distance=" + distance);
					continue;
				}
				for (AstronomyObject moon : astronomy.getObjects()) {
					List<AstronomyObjectDay> days = moon.getDays();
					if (CollectionUtils.isEmpty(days)) {
						continue;
					}
					for (AstronomyObjectDay day : days) {
						// The first day whose date matches wins, even if its events are empty.
						if (TextUtils.equals(day.getDate(), today)) {
							MoonInfo moonInfo = new MoonInfo();
							moonInfo.moonphase = day.getMoonphase();
							for (AstronomyObjectEvent event : day.getEvents()) {
								if (TextUtils.equals(event.getType(), "set")) {
									// The date part is the current date, not the event's day. Only
									// hour and minute come from the event; seconds and
									// milliseconds stay as they are at the moment of the call.
									moonInfo.set = Calendar.getInstance();
									moonInfo.set.set(Calendar.HOUR_OF_DAY, event.getHour());
									moonInfo.set.set(Calendar.MINUTE, event.getMin());
								} else if (TextUtils.equals(event.getType(), "rise")) {
									moonInfo.rise = Calendar.getInstance();
									moonInfo.rise.set(Calendar.HOUR_OF_DAY, event.getHour());
									moonInfo.rise.set(Calendar.MINUTE, event.getMin());
								} else if (TextUtils.equals(event.getType(), "meridian")) {
									// Illumination is read only from the meridian event; if there
									// is none, it stays null.
									moonInfo.illuminate = event.getIlluminated();
								}
							}
							return moonInfo;
						}
					}
				}
			}
		}catch (Exception e){
			// Any failure while walking the response, such as a location without geo data, is
			// logged and gives null.
			Log.e(TAG,"get MoonInfo error, response = "+responseObj,e);
		}
		return null;
	}

	/**
	 * Locale.US keeps the digits ASCII so the string matches the service's day dates and the
	 * request parameters.
	 */
	private static String formatDate(Calendar today) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(today.getTime());
	}

	/**
	 * Uses whatever response was stored last, without checking its age. Once the stored seven days
	 * no longer include today, this returns null and getMoonInfo fetches again.
	 */
	private static MoonInfo getMoonInfoCache(Calendar today, double latitude, double longitude) {
		Log.v(TAG,"get MoonInfo from Cache");
		String astronomyInfoStr = StorageUtils.getValue(StoreKey.MOON_INFO);
		if(TextUtils.isEmpty(astronomyInfoStr)){
			return null;
		}
		try {
			AstronomyResponse responseObj = new ObjectMapper().readValue(astronomyInfoStr,AstronomyResponse.class);
			if(responseObj == null){
				return null;
			}
			return getMoonInfoFromAstronomyResponse(responseObj, formatDate(today), latitude, longitude);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
