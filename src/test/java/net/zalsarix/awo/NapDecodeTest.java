/*
 * Checks the rules NapController.decode applies when it turns a nap link's JSON array into a list
 * of string maps, one per element. Each test wraps JSON with AppTestBase.napLink and decodes it
 * through an ActMain.Nap instance.
 */
package net.zalsarix.awo;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of NapController.decode that every nap link rests on. */
@RunWith(RobolectricTestRunner.class)
public class NapDecodeTest {
	/**
	 * Nap is an inner class, so it needs an ActMain instance to be created.
	 */
	private final NapController nap = new ActMain().new Nap();

	private ArrayList<HashMap<String, String>> decode(String json) {
		return nap.decode(AppTestBase.napLink(json));
	}

	@Test
	public void paramsAreFlattenedIntoTheItemAsStrings() {
		ArrayList<HashMap<String, String>> items = decode(
				"[{\"action\":\"go\",\"param\":{\"uri\":\"/a\",\"n\":3,\"data\":{\"x\":1}}},{\"action\":\"refresh\",\"param\":null}]");
		assertEquals(2, items.size());
		assertEquals("go", items.get(0).get("action"));
		assertEquals("/a", items.get(0).get("uri"));
		assertEquals("3", items.get(0).get("n"));
		assertEquals("{\"x\":1}", items.get(0).get("data"));
		assertEquals(1, items.get(1).size());
	}

	@Test
	public void anElementThatIsNoObjectEndsTheListAndEmptyOnesStay() {
		// The number 7 stops decoding, so the fourth element is dropped, while the empty object
		// stays as an empty map; input that is not JSON decodes to an empty list.
		ArrayList<HashMap<String, String>> items = decode("[{},{\"action\":\"menu\"},7,{\"action\":\"more\"}]");
		assertEquals(2, items.size());
		assertEquals(0, items.get(0).size());
		assertEquals("menu", items.get(1).get("action"));
		assertEquals(0, decode("not json").size());
	}
}
