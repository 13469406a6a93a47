/*
 * Robolectric tests of the report form's send path through the in-memory reports server. openForm
 * writes a photo where the camera would put it and opens the form. Each test feeds location fixes
 * through the shadow LocationManager with fix(), clicks send, waits for the toast that the upload
 * posts, and then checks what the server stored. The server's uploadAddressEnd is changed to test
 * how the form reads the upload address answer.
 */
package map.a;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubmitFormTest extends ReportsServerTest {
	SubmitForm form;

	@Before
	public void openForm() throws Exception {
		// The folder is created first so that the write does not fail when it is absent.
		pic().getParentFile().mkdirs();
		Files.write(pic().toPath(), photo);
		form = Robolectric.buildActivity(SubmitForm.class).setup().get();
		// Toasts are cleared so that awaitToast does not return one shown while the form was
		// opening.
		ShadowToast.reset();
	}

	@Test
	public void sendsPhotoTitleDescriptionTypeAndLocation() throws Exception {
		// A GPS fix with 10 m accuracy at time 0.
		fix(LocationManager.GPS_PROVIDER, 46.77, 23.59, 10, 0);
		((EditText) form.findViewById(R.id.titleEditText)).setText("Hole");
		((EditText) form.findViewById(R.id.descriptionEditText)).setText("Deep");
		((RadioGroup) form.findViewById(R.id.radioGroup1)).check(R.id.radio2);

		form.findViewById(R.id.sendButton).performClick();
		assertEquals("Sent!", awaitToast());
		assertTrue(form.isFinishing());
		// The first stored report gets id "1" and is unfixed.
		assertEquals("x:46.77;y:23.59;id:1;fixed:0\n", reports.getAll());
		String[] report = reports.problem("1").split("\n");
		// Fields 0 to 6 are title, description, type, votes, report date, fixed flag and fixed
		// date, so radio2 must map to "Danger" and an unfixed report's date is "null".
		assertEquals("Hole Deep Danger 0 " + LocalDate.now() + " 0 null",
				String.join(" ", Arrays.copyOf(report, 7)));
		// Field 7 is the image key, and fetching it must give back exactly the photo bytes, so the
		// multipart body reaches the server unchanged.
		try (InputStream image = new URL("http://reports.example/getImage?imageKey=" + report[7]).openStream()) {
			assertArrayEquals(photo, image.readAllBytes());
		}
	}

	@Test
	public void sendsWhenUploadAddressHasNoLineEnd() throws Exception {
		// With an empty end, the upload address arrives without a trailing newline.
		reports.uploadAddressEnd = "";
		fix(LocationManager.GPS_PROVIDER, 46.77, 23.59, 10, 0);

		form.findViewById(R.id.sendButton).performClick();
		assertEquals("Sent!", awaitToast());
		assertTrue(reports.getAll().startsWith("x:46.77;y:23.59;"));
	}

	@Test
	public void uploadRefusedByServerIsNotShownAsSent() throws Exception {
		// The suffix makes the upload path's key unknown to the server, which then answers 404,
		// and the form must report a failure.
		reports.uploadAddressEnd = "-expired\n";
		fix(LocationManager.GPS_PROVIDER, 46.77, 23.59, 10, 0);

		form.findViewById(R.id.sendButton).performClick();
		assertEquals("There was a problem when uploading your issue.", awaitToast());
	}

	@Test
	public void asksForLocationWithoutFix() {
		form.findViewById(R.id.sendButton).performClick();
		// Without any fix nothing is sent, so the server's list stays empty.
		assertEquals("Please enable GPS or WiFi!", ShadowToast.getTextOfLatestToast());
		assertEquals("", reports.getAll());
	}

	@Test
	public void keepsMoreAccurateFixOverNewerWorseOneFromOtherProvider() throws Exception {
		fix(LocationManager.GPS_PROVIDER, 46.77, 23.59, 10, 0);
		// The network fix is newer (60000 ms against 0) but far less accurate (500 m against 10
		// m), and the form must keep the GPS position.
		fix(LocationManager.NETWORK_PROVIDER, 47.00, 24.00, 500, 60000);

		form.findViewById(R.id.sendButton).performClick();
		assertEquals("Sent!", awaitToast());
		assertTrue(reports.getAll().startsWith("x:46.77;y:23.59;"));
	}

	private void fix(String provider, double lat, double lon, float accuracy, long time) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		location.setTime(time);
		shadowOf((LocationManager) form.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Idling the main looper runs the location callbacks before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
