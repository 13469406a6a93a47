/*
 * An Android screen that sends a report to an upload server: a photo read from a fixed file under
 * the public Downloads folder, the typed title and description, the chosen category and the device
 * location. onCreate checks connectivity, shows the photo and registers one listener with both the
 * network and GPS providers, which keeps the best fix seen so far in currentLocation. The send
 * button starts uploadTask only once a fix exists. The task first GETs an upload URL, then POSTs
 * the image as a multipart body with the other fields as headers. onPostExecute reports the result
 * and closes the screen, and a ReentrantLock guards currentLocation between the listener, the
 * click handler and the task.
 */
package map.a;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SubmitForm extends Activity {

	private ProgressDialog progressDialog;
	private LocationManager locationManager;
	private LocationListener locationListener;

	/**
	 * Stays null until the listener accepts a first fix, and the send button refuses to upload
	 * while it is null.
	 */
	private Location currentLocation = null;

	private ReentrantLock lock = new ReentrantLock();

	private ImageView iv = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network. finish() only asks for the activity
		// to close, so the rest of onCreate still runs.
		if (networkInfo == null || !networkInfo
				.isConnectedOrConnecting()) {
			Toast.makeText(this, "No Internet connection detected." + '\n'
					+ "Check your connectivity and try again.",
					Toast.LENGTH_LONG).show();
			finish();
		}

		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		setContentView(R.layout.submit_form);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Sending...");

		((LinearLayout) findViewById(R.id.fifthLine)).setGravity(Gravity.CENTER);
		((TextView) findViewById(R.id.descriptionTextView)).setGravity(Gravity.TOP);
		((EditText) findViewById(R.id.descriptionEditText)).setGravity(Gravity.TOP);

		iv = (ImageView) findViewById(R.id.imageView);

		// This is the same file that uploadTask later sends. If it is missing or cannot be read,
		// the error is logged and the image view stays empty.
		try {
			FileInputStream in = new FileInputStream(
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
							+ File.separator + "eyeSore" + File.separator
							+ "/pic.jpg");

			Bitmap bitmap = BitmapFactory.decodeStream(in);
			iv.setImageBitmap(bitmap);
			in.close();
		} catch (Exception e) {
			Log.e("imageView", e.getMessage());
		}

		Button b1 = (Button) findViewById(R.id.sendButton);
		b1.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				try {
					// The null check runs under the lock, so it sees the value the listener last
					// published.
					lock.lock();
					if (currentLocation != null) {
						progressDialog.show();
						new uploadTask().execute();
					} else {
						Toast
								.makeText(SubmitForm.this,
										"Please enable GPS or WiFi!", 5000)
								.show();
					}
				} catch (Exception e) {
				} finally {
					lock.unlock();
				}
			}
		});

		Button b2 = (Button) findViewById(R.id.cancelButton);
		b2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		locationListener = new LocationListener() {
			// Copies every value accepted into currentLocation, so each new fix is compared with
			// the one actually in use.
			Location currentBestLocation = null;

			public void onLocationChanged(Location location) {
				if (currentLocation != null)
					Log.i("loc", location.getLatitude() + " "
							+ location.getLongitude() + '\n'
							+ currentLocation.getLatitude() + " "
							+ currentLocation.getLongitude());
				if (isBetterLocation(location, currentBestLocation)) {
					try {
						lock.lock();
						Log.i("main", "locked");
						currentLocation = location;
						currentBestLocation = location;
					} finally {
						lock.unlock();
						Log.i("main", "unlocked");
					}
				}
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}

			// Prefers fixes that are newer or more accurate than the current best one
			protected boolean isBetterLocation(Location location,
					Location currentBestLocation) {
				// The first fix is always accepted.
				if (currentBestLocation == null)
					return true;

				long timeDelta = location.getTime()
						- currentBestLocation.getTime();
				// The window is 120000 ms, or two minutes. A fix taken three minutes after the
				// current one gives timeDelta 180000 and wins whatever its accuracy; one taken
				// three minutes earlier always loses.
				boolean isSignificantlyNewer = timeDelta > +120000;
				boolean isSignificantlyOlder = timeDelta < -120000;
				boolean isNewer = timeDelta > 0;

				if (isSignificantlyNewer) {
					return true;
				} else if (isSignificantlyOlder) {
					return false;
				}

				// Location accuracy is a radius in metres, so a negative delta means the new fix
				// is tighter, and the int cast drops any fraction. For example, new 250 against
				// old 30 gives 220, which is significantly less accurate.
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				boolean isFromSameProvider = isSameProvider(location
						.getProvider(), currentBestLocation.getProvider());

				// Checked in order: a more accurate fix always wins. A newer one wins if it is no
				// less accurate, or if it is worse by at most 200 and comes from the same
				// provider. With deltas of 150 and same provider, the third branch accepts it;
				// with 220, everything fails.
				if (isMoreAccurate) {
					return true;
				} else if (isNewer && !isLessAccurate) {
					return true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					return true;
				}
				return false;
			}

			// Two null provider names count as equal; a null and a non-null name do not.
			private boolean isSameProvider(String provider1, String provider2) {
				if (provider1 == null) {
					return provider2 == null;
				}
				return provider1.equals(provider2);
			}
		};

		// A minimum time and distance of 0 ask for every update each provider produces, and both
		// providers feed the same listener.
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
				0, locationListener);

		// If isProviderEnabled throws, the exception is swallowed and that provider is treated as
		// disabled, so the warning below may appear.
		boolean gps_enabled = false;
		boolean network_enabled = false;
		try {
			gps_enabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		if ((!gps_enabled) && (!network_enabled)) {
			Toast.makeText(this, "Please enable GPS or WiFi!", 5000).show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters from both providers so no fixes reach the listener after the activity is
		// destroyed.
		locationManager.removeUpdates(locationListener);
	}

	/**
	 * Returns 0 on success and -1 on any failure, and onPostExecute branches on that value.
	 */
	class uploadTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... arg) {
			String key = null;
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpGet httpget = new HttpGet(
						"http://upload-server.example/getUploadKey");
				HttpResponse response = httpClient.execute(httpget);
				HttpEntity httpEntity = response.getEntity();
				if (httpEntity != null) {
					InputStream is = httpEntity.getContent();
					// Only the first line of the GET response is used, and it becomes the target
					// URL of the POST.
					key = new BufferedReader(new InputStreamReader(is)).readLine();
					is.close();
				}
			} catch (Exception e) {
				Log.i("downlaod", "" + e.toString());
				return -1;
			}

			try {
				Log.i("post", "start of POST " + key);
				HttpPost httpPost = new HttpPost(key);
				// Holding the lock across both reads makes latitude and longitude come from the
				// same Location even if the listener swaps in a new fix.
				lock.lock();
				httpPost.setHeader("lat", "" + currentLocation.getLatitude());
				httpPost.setHeader("long", "" + currentLocation.getLongitude());
				lock.unlock();
				httpPost.setHeader("title", ((EditText)SubmitForm.this.findViewById(R.id.titleEditText)).getText().toString());
				httpPost.setHeader("description", ((EditText)SubmitForm.this.findViewById(R.id.descriptionEditText)).getText().toString());

				RadioGroup rg = (RadioGroup)findViewById(R.id.radioGroup1);
				// getCheckedRadioButtonId returns -1 when nothing is checked, which falls through
				// to "somethingElse".
				if (rg.getCheckedRadioButtonId() == R.id.radio0) {
					httpPost.setHeader("type","EyeSore");
				}
				else if (rg.getCheckedRadioButtonId() == R.id.radio1) {
					httpPost.setHeader("type","Damaged");
				} else if (rg.getCheckedRadioButtonId() == R.id.radio2) {
					httpPost.setHeader("type","Danger");
				} else {
					httpPost.setHeader("type","somethingElse");
				}

				File file = new File(
						Environment
								.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
								+ File.separator + "eyeSore" + File.separator
								+ "/pic.jpg");

				ContentBody cbFile = new FileBody(file);
				MultipartEntity multipartEntity = new MultipartEntity();

				// The server receives the image under the part name "imageFromUser".
				multipartEntity.addPart("imageFromUser", cbFile);

				httpPost.setEntity(multipartEntity);

				HttpResponse response = httpClient.execute(httpPost);

				HttpEntity httpEntity = response.getEntity();
				if (httpEntity != null) {
					Log.i("send image", EntityUtils.toString(httpEntity));
				}
				if (httpEntity != null) {
					httpEntity.consumeContent();
				}
				// Any status of 400 or more counts as failure. For example, 404 returns -1, while
				// 200 or 302 reaches the return of 0.
				if (response.getStatusLine().getStatusCode() >= 400)
					return -1;
			} catch (Exception e) {
				Log.e("sending", "error: " + e.toString());
				return -1;
			} finally {
				// Runs on every exit from the POST step, including its failure returns.
				httpClient.getConnectionManager().shutdown();
			}
			return 0;
		}

		/**
		 * Runs on the UI thread after doInBackground. It hides the dialog shown by the send
		 * button, toasts the outcome and closes the screen whether or not the upload succeeded.
		 */
		protected void onPostExecute(Integer result) {
			progressDialog.dismiss();
			if (result != 0) {
				Toast
						.makeText(
								SubmitForm.this,
								"There was a problem when uploading your issue.",
								Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(SubmitForm.this, "Sent!", Toast.LENGTH_SHORT).show();
			}
			finish();
		}
	}
}
