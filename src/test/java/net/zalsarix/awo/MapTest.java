/*
 * Checks the map controller by handing the content a nap link that opens /map with a point, then
 * reading the visible map's markers and camera and the drawer's lock mode. The first test pushes
 * the map, goes back and then opens it on a substack, checking the drawer lock each time. The
 * second test checks that data which is not JSON leaves the map without markers.
 */
package net.zalsarix.awo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;

/** Map controller. */
public class MapTest extends AppTestBase {
	/**
	 * Escaped twice, so that once inserted into the nap JSON below it arrives as a JSON string
	 * value that itself holds the point object.
	 */
	private static final String POINT = "{\\\"point\\\":{\\\"lat\\\":\\\"48.2082\\\",\\\"lng\\\":\\\"16.3738\\\",\\\"title\\\":\\\"Office\\\"}}";

	/**
	 * The one-element array lets the lambda store the map, since a captured local must be
	 * effectively final; the result is null if no visible FrgMap is found or if the callback has
	 * not run before the return.
	 */
	private GoogleMap shownMap() {
		final GoogleMap[] map = new GoogleMap[1];
		for (Fragment f : act.getSupportFragmentManager().getFragments())
			if (f instanceof FrgMap && f.isVisible())
				((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.map))
						.getMapAsync(m -> map[0] = m);
		return map[0];
	}

	private int lockMode() {
		return ((DrawerLayout) act.findViewById(R.id.drawer)).getDrawerLockMode(Gravity.LEFT);
	}

	/**
	 * Expects exactly one marker at the point from POINT, with its title and the pin icon, and a
	 * camera centred on the point's latitude at zoom 16, compared with no tolerance.
	 */
	private void assertOffice(GoogleMap map) {
		assertEquals(1, map.getMarkers().size());
		MarkerOptions marker = map.getMarkers().get(0);
		assertEquals(48.2082, marker.getPosition().latitude, 1e-9);
		assertEquals(16.3738, marker.getPosition().longitude, 1e-9);
		assertEquals("Office", marker.getTitle());
		assertEquals(R.drawable.pin, marker.getIcon().resourceId);
		assertEquals(48.2082, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(16f, map.getCameraPosition().zoom, 0f);
	}

	@Test
	public void mapShowsThePointAndLocksTheDrawerWhileShown() throws Exception {
		startShown("start");
		nap(content(), "[{\"action\":\"go\",\"param\":{\"uri\":\"/map\",\"controller\":\"map\",\"stack\":\"push\",\"data\":\"" + POINT + "\"}}]");
		assertOffice(shownMap());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, lockMode());

		// Leaving the map must give the drawer back, so its lock mode returns to unlocked.
		act.onBackPressed();
		idle();
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, lockMode());

		// Opening the map on the "where" substack instead of pushing it must show the same point
		// and lock the drawer again.
		nap(content(), "[{\"action\":\"go\",\"param\":{\"uri\":\"/map\",\"controller\":\"map\",\"substack\":\"where\",\"data\":\"" + POINT + "\"}}]");
		assertOffice(shownMap());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, lockMode());
	}

	@Test
	public void dataThatIsNotJsonLeavesTheMapEmpty() throws Exception {
		startShown("start");
		nap(content(), "[{\"action\":\"go\",\"param\":{\"uri\":\"/map\",\"controller\":\"map\",\"stack\":\"push\",\"data\":\"nowhere\"}}]");
		// shownMap must still find the map here, so the controller shows an empty map rather than
		// no map.
		assertTrue(shownMap().getMarkers().isEmpty());
	}
}
