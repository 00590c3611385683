/*
 * Shows one stop, from the "stop" argument, on a Google map. Once the map arrives asynchronously
 * and Play services are available, it adds a marker titled with the stop's name and animates the
 * camera onto it; otherwise it shows the Play services installer dialog.
 */
package pt.beware.buscore.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import pt.beware.buscore.domain.Stop;
import pt.beware.buscore.misc.GooglePlay;

public class StopMapFragment extends SupportMapFragment implements
		OnMapReadyCallback {
       
        private Stop stop;
        private MarkerOptions marker;
        private GoogleMap map;
       
		
        private static float density = 1.0f;
       
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInsantce) {
                final View view = super.onCreateView(inflater, container, savedInsantce);
               
                Bundle data = getArguments();
                // The stop must be present in the arguments, because onMapReady later reads its
                // coordinates and name.
                stop = data.getParcelable("stop");
               
               
                // The map is delivered later in onMapReady, and nothing touches map before then.
                getMapAsync(this);
                return view;
        }
        
        @Override
        public void onResume() {
                super.onResume();
        }
       
       
       
        @Override
        public void onPause() {
                super.onPause();
        }
       
      
       
        /**
         * Called only from onMapReady after map is assigned. The zoom sits three levels below the
         * map's maximum (a maximum of 21 gives 18), with a 30 degree tilt.
         */
        private void centerCamera() {
        	if (GooglePlay.isAvailable(getActivity())) {
                float zoom = map.getMaxZoomLevel() - 3.0f;
                final CameraPosition pos = new CameraPosition.Builder().target(new LatLng(stop.getLatitude(), stop.getLongitude())).zoom(zoom).tilt(30f).build();
                map.animateCamera(CameraUpdateFactory.newCameraPosition(pos));               
        	}
        }


		@Override
		public void onMapReady(GoogleMap googleMap) {
			if (GooglePlay.isAvailable(getActivity())) {
				map = googleMap;

				marker = new MarkerOptions()
						.position(new LatLng(stop.getLatitude(), stop.getLongitude()))
						.title(stop.getName());
				map.addMarker(marker);

				centerCamera();
				
			} else {
				GooglePlay.displayGooglePlayInstallerDialog(getActivity());
			}
			
		}
}
