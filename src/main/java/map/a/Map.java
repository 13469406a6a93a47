/*
 * Shows a map of reported problems as red or green pins and lets the user photograph a new one.
 * onCreate sets up the map and zoom, and asks both the network and GPS providers for the current
 * position. The first fix centres the map and stops all further updates. refreshMap downloads
 * every problem as text lines and rebuilds the pin overlays; the refresh button calls it again.
 * The new-problem button launches the camera with a fixed output file, and a successful capture
 * starts SubmitForm.
 */
package map.a;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Map extends MapActivity {
    
	MapView mapView;
	List<Overlay> mapOverlays;
	MapController mapController;
	LocationListener locationListener;
	/**
	 * MapActivity requires this. Returning false reports that no route is drawn.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
        
        mapView = (MapView) findViewById(R.id.mapView);
        mapView.setBuiltInZoomControls(true);
        Toast.makeText(this, "Loading map...", Toast.LENGTH_SHORT).show();
    
        mapController = mapView.getController();
        // Zoom 18 applies only until the first location fix, which switches to 15.
        mapController.setZoom(18); 
        
        final LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
        	public void onLocationChanged(Location location) {
        		// removeUpdates with this listener cancels both provider registrations, so only
        		// the first fix from either provider moves the map.
        		locationManager.removeUpdates(this);
          		
        		// GeoPoint takes integer microdegrees, so a latitude of 45.1 becomes 45100000.
        		GeoPoint p = new GeoPoint((int)(location.getLatitude() * 1E6), (int)(location.getLongitude() * 1E6));
        		mapController.animateTo(p);
    	        mapController.setZoom(15); 
        	}

			public void onProviderDisabled(String arg0) {}
			public void onProviderEnabled(String provider) {}
			public void onStatusChanged(String provider, int status, Bundle extras) {}
        };
     
        // A minimum time and distance of 0 ask for fixes as soon as they are available. The
        // listener stops itself after the first one.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	        
    	mapOverlays = mapView.getOverlays();
        refreshMap();
        Button newProblemButton = (Button) findViewById(R.id.newProblemBtn);
        Button refreshButton = (Button) findViewById(R.id.refresh);
        newProblemButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        		// This is null when the storage directory cannot be created. In that case the
        		// camera is not launched.
        		Uri fileUri = getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        		if (fileUri == null) {
        			Toast.makeText(Map.this, "Cannot save the photo: no storage.", Toast.LENGTH_SHORT).show();
        			return;
        		}
        		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); 

        		// Request code 100 is the one onActivityResult checks for.
        		startActivityForResult(intent, 100);
            }
        });
    	refreshButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			refreshMap();
    		}
    	});
    
    }
    
    private static Uri getOutputMediaFileUri(int type){      
    	  File file = getOutputMediaFile(type);
    	  return file == null ? null : Uri.fromFile(file);
    }
    
    /** Create a File for saving an image or video */
    private static File getOutputMediaFile(int type){
        // Every capture goes to the same path, Downloads/eyeSore/pic.jpg, so each new photo
        // replaces the previous one.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_DOWNLOADS), "eyeSore");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("eyeSore", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        return new File(mediaStorageDir.getPath() + File.separator +
            "pic.jpg");
    }
    
    @Override
    protected void onDestroy() {
        // Removes the listener in case no fix ever arrived to remove it first.
        super.onDestroy();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, and cancelled captures, are ignored.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                // Image captured and saved to fileUri specified in the Intent
            	Intent intent = new Intent(this, SubmitForm.class);
        		startActivity(intent);
            }
        }
    }
    
	/**
	 * Each line is split on ':' and ';'. Every token containing "x" starts a record of seven more
	 * tokens: latitude, skipped, longitude, skipped, id, skipped and colour. A token without "x"
	 * is logged and passed over on its own.
	 */
	private void refreshMap() {
    	Drawable drawable_red = getResources().getDrawable(R.drawable.pin_red);
    	Drawable drawable_green = getResources().getDrawable(R.drawable.pin_green);
    	
    	MapOverlay itemizedoverlay_red = new MapOverlay(drawable_red, this);
    	MapOverlay itemizedoverlay_green = new MapOverlay(drawable_green, this);
    	DefaultHttpClient httpclient = new DefaultHttpClient();
    	try
    	{
        	
            HttpGet httpget = new HttpGet("http://reports.example/getAll");
            // execute HTTP get request
            HttpResponse response = httpclient.execute(httpget);
            
            StatusLine status = response.getStatusLine();
            // Returning early here skips the clear below, so the pins already on the map stay.
            if(status != null && ! status.toString().contains("OK"))
            {
				Toast.makeText(getBaseContext(), "Server not found!\nPlease check Internet connection.", Toast.LENGTH_SHORT).show();
				return;
            }
             
            HttpEntity r_entity = response.getEntity();
            InputStream is = r_entity.getContent();
            InputStreamReader r = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(r);
            
            String line = br.readLine();
            while(line != null)
            {
            	// For example, "x:45.1;y:21.2;id:7;c:0" gives latitude 45.1, longitude 21.2, id
            	// "7" and colour "0", which makes a red pin.
            	StringTokenizer st = new StringTokenizer(line, ":;");
            
            	while ( st.hasMoreTokens() )
            	{
            		String firstToken = st.nextToken();
            		if(firstToken.contains("x"))
            		{
            			String lat_s = st.nextToken();
            			st.nextToken();
            		
            			String lon_s = st.nextToken();
            			st.nextToken();
            		
            			String id_s = st.nextToken();
            			st.nextToken();
            		
            			String color = st.nextToken();
            		
            		
            			double lat = Double.parseDouble(lat_s );
            			double lon = Double.parseDouble(lon_s );
        			
            			GeoPoint location = new GeoPoint((int)(lat * 1E6), (int)(lon * 1E6));
            			OverlayItem overlayitem = new OverlayItem(location, color, id_s);

            			// "0" gives a red pin, and any colour ending in "1" gives a green one.
            			// Other values are parsed but never added.
            			if( color.equals("0") )
            				itemizedoverlay_red.addOverlay(overlayitem);
            			else if( color.endsWith("1") )
            				itemizedoverlay_green.addOverlay(overlayitem);
            		}
            		else
            			Log.i("received", "not good");
            	}
            	line = br.readLine();
            }
        	is.close();
        	
        } catch (Exception e) {
        	// keep whatever was parsed before the error
        } finally {
        	httpclient.getConnectionManager().shutdown();
        }
    	
    	// Old pins are dropped only after a download reached the parsing step. Empty overlays are
    	// left out of the list.
    	mapOverlays.clear();
    	// Green is added before red, so red pins are drawn over green ones where they overlap.
    	if(itemizedoverlay_green.size() > 0)
    		mapOverlays.add(itemizedoverlay_green);
    	if(itemizedoverlay_red.size() > 0)
    		mapOverlays.add(itemizedoverlay_red);
    	// The map is redrawn so that the rebuilt overlay list appears.
    	mapView.invalidate();
	}
}
