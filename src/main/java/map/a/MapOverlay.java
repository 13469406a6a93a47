/*
 * Holds the map pins for reports and opens a report's detail screen when a pin is tapped. Every
 * item lives in one list: size() and createItem(i) read from it, and onTap looks up the tapped
 * item in it by index and starts DisplayProblem with that item's snippet as the "id" extra.
 */
package map.a;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class MapOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();
	private Context context;

	public MapOverlay(Drawable marker, Context context) {
		super(marker);
		this.context = context;
	}

	public void addOverlay(OverlayItem overlay) {
		overlays.add(overlay);
		// populate() makes the overlay read its items again through size() and createItem(), so it
		// must follow each add or the new pin is not shown.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return overlays.get(i);
	}

	@Override
	public int size() {
		return overlays.size();
	}

	// the snippet holds the report's id
	@Override
	protected boolean onTap(int index) {
		// Returning true marks the tap as handled.
		Intent intent = new Intent(context, DisplayProblem.class);
		intent.putExtra("id", overlays.get(index).getSnippet());
		context.startActivity(intent);
		return true;
	}
}
