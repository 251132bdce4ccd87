/*
 * Checks how Backend.call judges the answer's envelope and how HJSONfunctions turns a JSON body
 * into nested maps, lists and strings. Each call is answered by a MockWebServer started before and
 * shut down after each test, and answer() waits on the main looper for the callback's result.
 */
package net.zalsarix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The backend envelope and the shapes HJSONfunctions gives its body. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
	private final MockWebServer server = new MockWebServer();

	@Before
	public void start() throws Exception {
		System.setProperty("http.agent", "Robolectric (test)");
		server.start();
	}

	@After
	public void stop() throws Exception {
		server.shutdown();
	}

	/** Calls the backend and returns the body map, or the failure's exception. */
	private Object answer(MockResponse response, boolean wantString) throws Exception {
		// Enqueues the answer, calls the backend and keeps whichever callback runs first in a
		// one-element array.
		server.enqueue(response);
		final Object[] result = new Object[1];
		Backend.call(server.url("/x").toString(), "GET", null, new Backend.BackendCallback() {
			public void onResponse(Call call, Response r, HashMap<String, Object> map, String string) {
				result[0] = wantString ? string : map;
			}

			public void onFailure(Call call, Exception e) {
				result[0] = e;
			}
		}, wantString);
		// Polls up to 500 times at 10 ms, about five seconds, idling the main looper so callbacks
		// posted there can run; if neither callback runs in that time the result stays null.
		for (int i = 0; i < 500 && result[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result[0];
	}

	private Object answer(String body) throws Exception {
		return answer(new MockResponse().setBody(body), false);
	}

	@Test
	public void envelopesOtherThanOkWithABodyFail() throws Exception {
		// A call fails unless head.status is "ok" and body is an object: a missing head or body,
		// an error status, a top-level array and a string body asked for as a map all fail.
		for (String body : new String[] { "{}", "{\"body\":{}}", "{\"head\":{}}", "{\"head\":{\"status\":\"error\"},\"body\":{}}",
				"{\"head\":{\"status\":\"ok\"}}", "[]", "{\"head\":{\"status\":\"ok\"},\"body\":\"text\"}" })
			assertTrue(body, answer(body) instanceof Exception);
		// An HTTP 500 fails even when its envelope says ok, while a string body asked for as a
		// string is handed over as it is.
		assertTrue(answer(new MockResponse().setResponseCode(500).setBody("{\"head\":{\"status\":\"ok\"},\"body\":{}}"), false) instanceof Exception);
		assertEquals("text", answer(new MockResponse().setBody("{\"head\":{\"status\":\"ok\"},\"body\":\"text\"}"), true));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void bodyValuesBecomeMapsListsAndStrings() throws Exception {
		HashMap<String, Object> body = (HashMap<String, Object>) answer("{\"head\":{\"status\":\"ok\"},\"body\":"
				+ "{\"n\":3,\"o\":{\"a\":[1,{\"b\":null}]},\"thumb\":[{\"img_uri\":\"/1.png\"}],\"empty\":[]}}");
		// Scalars become strings, with 3 as "3" and JSON null as "null"; objects become maps and
		// arrays become lists, but an empty array becomes an empty map.
		assertEquals("3", body.get("n"));
		HashMap<String, Object> o = (HashMap<String, Object>) body.get("o");
		ArrayList<Object> a = (ArrayList<Object>) o.get("a");
		assertEquals("1", a.get(0));
		assertEquals("null", ((HashMap<String, Object>) a.get(1)).get("b"));
		assertEquals("/1.png", ((ArrayList<HashMap<String, String>>) body.get("thumb")).get(0).get("img_uri"));
		assertEquals(new HashMap<String, Object>(), body.get("empty"));

		// arrayToMap keys each element by its index as a string, so "x" sits under "0" and the
		// object under "1".
		HashMap<String, Object> byIndex = HJSONfunctions.arrayToMap(new JSONArray("[\"x\",{\"y\":2}]"));
		assertEquals("x", byIndex.get("0"));
		assertEquals("2", ((HashMap<String, Object>) byIndex.get("1")).get("y"));
		assertEquals(HJSONfunctions.objectToMap(new JSONObject("{\"k\":[true]}")), HJSONfunctions.fromJson(new JSONObject("{\"k\":[true]}")));
	}
}
