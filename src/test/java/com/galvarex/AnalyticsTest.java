/*
 * Checks how AnalyticsInterface's event calls come out of each provider. The Amplitude test runs
 * its SDK against a local HTTP server and parses the uploaded form. The Kontagent test reads the
 * strings in com.c.a_2.sent, and the Omniture test reads ADMS_Measurement's sent list. setUp
 * resets the interface so GetInstance builds a fresh one and com.c.a_2.sent starts empty.
 */
package com.galvarex;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.util.Base64;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.amplitude.api.Amplitude;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** AnalyticsInterface with its providers: Amplitude (the real SDK), Kontagent and Omniture. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	private MabActivity activity;

	@Before
	public void setUp() {
		activity = MabActivityTest.start();
		AnalyticsInterface.CleanUp();
		com.c.a_2.sent.clear();
	}

	/**
	 * Reads the private mImpl field, the provider the interface forwards to, so the test can call
	 * that provider's Init directly.
	 */
	private static Object provider(AnalyticsInterface analytics) throws Exception {
		Field impl = AnalyticsInterface.class.getDeclaredField("mImpl");
		impl.setAccessible(true);
		return impl.get(analytics);
	}

	@Test
	public void eventsThroughDefaultProviderReachAmplitudeWithTheirProperties() throws Exception {
		// The handler runs on the server's thread; the blocking queue hands each request body to
		// the test thread.
		final LinkedBlockingQueue<String> uploads = new LinkedBlockingQueue<String>();
		// Port 0 lets the system pick a free port, which is read back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (int b; (b = in.read()) != -1; ) {
					body.write(b);
				}
				uploads.add(body.toString("UTF-8"));
				// 7 is the byte length of "success".
				exchange.sendResponseHeaders(200, 7);
				exchange.getResponseBody().write("success".getBytes("UTF-8"));
				exchange.close();
			}
		});
		server.start();
		try {
			AnalyticsInterface analytics = AnalyticsInterface.GetInstance();
			Engine.invoke(provider(analytics), "Init", "0123456789abcdef0123456789abcdef");
			Amplitude.getInstance().setServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");

			analytics.EventWithIntArg("level_up", "level", 4, "progress");
			analytics.EventWithFloatArg("volume", "gain", 0.5f, "settings");
			analytics.EventWithStringArg("chose", "hero", "knight", "story");
			analytics.EventWithJSONArg("bought", new JSONObject().put("item", "sword").put("price", 30), "shop");
			// Forces an upload now so the test does not wait for the SDK's own timing.
			Amplitude.getInstance().uploadEvents();

			// Waits up to 20 seconds; null means no request came.
			String form = uploads.poll(20, TimeUnit.SECONDS);
			assertNotNull("Amplitude uploaded nothing", form);
			String events = null;
			// The body is form-encoded, and the field e holds the URL-encoded JSON array of
			// events.
			for (String field : form.split("&")) {
				if (field.startsWith("e=")) {
					events = URLDecoder.decode(field.substring(2), "UTF-8");
				}
			}
			JSONArray sent = new JSONArray(events);
			StringBuilder seen = new StringBuilder();
			for (int i = 0; i < sent.length(); ++i) {
				JSONObject event = sent.getJSONObject(i);
				seen.append(event.getString("event_type")).append(event.getJSONObject("event_properties")).append(';');
			}
			// Each single-value event becomes event_properties of {varName: val}, and a JSON
			// argument is sent as the properties themselves, e.g.
			// bought{"item":"sword","price":30}.
			assertEquals("level_up{\"level\":4};volume{\"gain\":0.5};chose{\"hero\":\"knight\"};bought{\"item\":\"sword\",\"price\":30};",
					seen.toString());
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Takes the text between "data=" and the next comma and decodes it with the URL_SAFE alphabet,
	 * e.g. "event quest {data=XYZ, st1=a}" yields the decoded XYZ.
	 */
	private static String data(String line) {
		String encoded = line.substring(line.indexOf("data=") + 5, line.indexOf(',', line.indexOf("data=")));
		return new String(Base64.decode(encoded, Base64.URL_SAFE));
	}

	@Test
	public void kontagentTakesCategoryPathsEncodedDataRevenueVersionAndLevel() throws Exception {
		AnalyticsInterface analytics = AnalyticsInterface.GetInstance();
		analytics.InitialiseKontagent("app-key", true, "purchase");
		analytics.StartSession();
		analytics.EventWithIntArg("purchase", "gems", 100, "");
		// No entry comes from this: the list goes straight from the revenue line to the quest
		// event.
		analytics.EventWithFloatArg("purchase", "gems", 1.5f, "");
		// Only the first three parts of the category path appear, as st1 to st3; "d" is absent.
		analytics.EventWithStringArg("quest", "name", "dragon \"+/?\"", "a/b/c/d");
		// Of these two numbers the entry shows only l=255, next to st1=pvp.
		analytics.KontagentEventWithJSONArg("battle", new JSONObject().put("won", true), "pvp", -1, 300);
		analytics.EndSession();

		List<String> sent = com.c.a_2.sent;
		// "revenue 100" comes from the int purchase event, because "purchase" was the event name
		// given to InitialiseKontagent.
		assertEquals(Arrays.asList("debug off", "start session app-key test", "device information {}",
				"revenue 100 {st1=, tu=direct}"), sent.subList(0, 4));
		assertTrue(sent.get(4).startsWith("event quest {data="));
		assertTrue(sent.get(4).endsWith(", st1=a, st2=b, st3=c}"));
		assertEquals("dragon \"+/?\"", new JSONObject(data(sent.get(4))).getString("name"));
		// The value contains '+' and '/', but encoded with the URL_SAFE alphabet the entry has
		// neither.
		assertFalse(sent.get(4).contains("+") || sent.get(4).contains("/"));
		assertTrue(sent.get(5).startsWith("event battle {data=") && sent.get(5).endsWith(", l=255, st1=pvp}"));
		assertEquals("{\"won\":true}", data(sent.get(5)));
		assertEquals("end session", sent.get(6));
		assertEquals(7, sent.size());
	}

	@Test
	public void omnitureTracksBundleValuesAndAppStates() {
		OmnitureAnalyticsProvider omniture = new OmnitureAnalyticsProvider();
		omniture.Init("customer", "secret", "id");
		Bundle bundle = new Bundle();
		bundle.putString("screen", "shop");
		bundle.putInt("coins", 12);
		// The null string is left out: the tracked map holds only coins and screen.
		bundle.putString("offer", null);
		omniture.EventWithBundle("event5", bundle);
		omniture.TrackCustomAppState("Main Menu");
		List<String> sent = ADMS_Measurement.sharedInstance().sent;
		// Only the last two entries are compared, so anything sent earlier, such as during Init,
		// doesn't matter.
		assertEquals(Arrays.asList("events event5 {coins=12, screen=shop}", "app state Main Menu {contextKey=value}"),
				sent.subList(sent.size() - 2, sent.size()));
	}
}
