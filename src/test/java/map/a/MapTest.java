/*
 * Robolectric tests of the Map activity: starting a new report through the camera, drawing one pin
 * overlay per stored report coloured by its fixed flag, refreshing, and opening a report from a
 * tapped pin. Pins are read back from the stub MapView's overlay list. assertPin checks that each
 * pin is a MapOverlay holding one item whose snippet is the report id and whose marker came from
 * the expected drawable.
 */
package map.a;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends ReportsServerTest {

	@Test
	public void newProblemTakesPhotoThenSubmitFormShowsIt() throws Exception {
		Map map = Robolectric.buildActivity(Map.class).setup().get();
		assertNotNull(map.findViewById(R.id.mapView));
		assertNotNull(map.findViewById(R.id.refresh));

		map.findViewById(R.id.newProblemBtn).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera must write to pic(), the same file this test fills and SubmitForm later
		// reads.
		assertEquals(Uri.fromFile(pic()), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		// The photo is written where the camera would put it before the result arrives, because
		// the result carries no data.
		Files.write(pic().toPath(), photo);
		// The result goes to Map's onActivityResult, which must then start SubmitForm.
		shadowOf(map).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Intent form = shadowOf(map).getNextStartedActivity();
		assertEquals(SubmitForm.class.getName(), form.getComponent().getClassName());
		// The form is built from the intent Map started, as a real launch would be.
		SubmitForm submit = Robolectric.buildActivity(SubmitForm.class, form).setup().get();
		assertNotNull(((ImageView) submit.findViewById(R.id.imageView)).getDrawable());
	}

	@Test
	public void mapShowsRedPinForOpenReportAndGreenForFixed() {
		String open = reports.add("46.77", "23.59", "Hole", "Deep", "Danger", photo);
		String fixed = reports.add("46.78", "23.60", "Bench", "Broken", "Damaged", photo);
		// A fixed mark by "u1" sets this report's fixed flag to 1.
		reports.action("u1", fixed, false, true);

		Map map = Robolectric.buildActivity(Map.class).setup().get();
		List<Overlay> pins = ((MapView) map.findViewById(R.id.mapView)).getOverlays();
		assertEquals(2, pins.size());
		// The fixed pin comes first even though the open report was stored first.
		assertPin(pins.get(0), R.drawable.pin_green, fixed);
		assertPin(pins.get(1), R.drawable.pin_red, open);
	}

	@Test
	public void refreshShowsReportSentSince() {
		Map map = Robolectric.buildActivity(Map.class).setup().get();
		List<Overlay> pins = ((MapView) map.findViewById(R.id.mapView)).getOverlays();
		// This list is read before the refresh and checked after it, so refresh must add to the
		// same overlay list rather than replace it.
		assertEquals(0, pins.size());

		String id = reports.add("46.77", "23.59", "Hole", "Deep", "Danger", photo);
		map.findViewById(R.id.refresh).performClick();
		assertEquals(1, pins.size());
		assertPin(pins.get(0), R.drawable.pin_red, id);
	}

	@Test
	public void tappingPinOpensDisplayProblemWithReportId() {
		String id = reports.add("46.77", "23.59", "Hole", "Deep", "Danger", photo);
		Map map = Robolectric.buildActivity(Map.class).setup().get();
		MapOverlay pins = (MapOverlay) ((MapView) map.findViewById(R.id.mapView)).getOverlays().get(0);

		// onTap is protected, and this test reaches it by being in the same package.
		pins.onTap(0);
		Intent display = shadowOf(map).getNextStartedActivity();
		assertEquals(DisplayProblem.class.getName(), display.getComponent().getClassName());
		assertEquals(id, display.getStringExtra("id"));
	}

	private static void assertPin(Overlay overlay, int marker, String id) {
		MapOverlay pins = (MapOverlay) overlay;
		assertEquals(1, pins.size());
		// Robolectric's drawable shadow reports which resource id the marker was created from.
		assertEquals(marker, shadowOf(pins.getMarker()).getCreatedFromResId());
		assertEquals(id, pins.createItem(0).getSnippet());
	}
}
