/*
 * Shows a single marked location on a Google map held in a child SupportMapFragment. onStart asks
 * the child for its map, and onMapReady places a pin at the data map's "point" entry and moves the
 * camera there. While resumed, the fragment turns off nap's gestures and turns them back on in
 * onPause. A go request only forwards the "go" map to nap.jsGo and downloads nothing.
 */
package net.zalsarix.awo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

import net.zalsarix.util.Log;

public class FrgMap extends FrgContentBase implements OnMapReadyCallback {

	private final static String TAG = "FrgMap";
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView " + title);
		
		return inflater.inflate(R.layout.frg_map, container, false);
	}
	
    @Override
    public void onStart() {
		Log.v(TAG, "onStart");
        super.onStart();
        
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // If the layout holds no map fragment with this id, no map is requested and onMapReady
        // never runs.
        if (mapFragment != null)
        	mapFragment.getMapAsync(this);
    }
	
	public void onMapReady(GoogleMap googleMap) {
		Log.v(TAG, "onMapReady");
        map = googleMap;
        
        // The "point" entry must be in data before onStart. If it is set later, no marker appears
        // until the map is requested again on the next onStart.
        if (map == null || getData("point") == null)
        	return;
        
        @SuppressWarnings("unchecked")
		HashMap<String, String> point = (HashMap<String, String>) getData("point");
        if (point != null) {
        	// "lat" and "lng" must be decimal strings, because parseDouble throws on anything
        	// else.
        	Double latitude = Double.parseDouble(point.get("lat"));
        	Double longitude = Double.parseDouble(point.get("lng"));
        	String label = point.get("title");

			map.addMarker(new MarkerOptions()
	        	.position(new LatLng(latitude, longitude))
	        	.title(label)
	        	.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)));
		
        	// Centres the camera on the pin's coordinates at zoom level 16.
        	map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16));
        }
    }
	
	@Override
	public void onResume() {
		Log.v(TAG, "onResume " + title);
		super.onResume();
		
		// A resume with no activity, or with a finishing one, skips the deferred go and leaves
		// gestures as they are, while onPause still re-enables them.
		if (this.getActivity() == null) {
			Log.w(TAG, "Activity == null!, isDetached = " + isDetached());
			return;
		}
			
		if (this.getActivity().isFinishing()) {
			Log.w(TAG, "getActivity().isFinishing(), isDetached = " + isDetached());
			return;
		}
		
		if (bShouldPerformGo)
			performGo();
		
		// Paired with enableGesture in onPause, so gestures stay off only while the map fragment
		// is resumed.
		nap.disableGesture();
	}
	
	@Override
	public void onPause() {
		Log.v(TAG, "onPause " + title);
		super.onPause();
		
		nap.enableGesture();
	}
	
	public void performGo() {
		bShouldPerformGo = false;
		
		@SuppressWarnings("unchecked")
		HashMap<String, Object> param = (HashMap<String, Object>) data.get("go");
		Log.v(TAG, "go title " + title);
		Log.v(TAG, "go param " + param);
		Log.v(TAG, "go status " + currentStatus);
		Log.v(TAG, "point " + getData("point"));
		nap.jsGo(param);
	}
	

	@Override
	public void changeFontSize(String fontSize) {
		// nothing to do
	}

	@Override
	public void setWebClient(AppWebClient client) {
		// nothing to do
	}
}
