/*
 * Robolectric tests of the report detail screen against the in-memory reports server that
 * ReportsServerTest starts for each test. Each test stores a report through the server's own
 * methods and opens DisplayProblem with that id through open(). It then checks the views, whether
 * the buttons are enabled, and what the server holds afterwards. It reads the server's
 * newline-separated problem answer by field index.
 */
package map.a;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DisplayProblemTest extends ReportsServerTest {

	private DisplayProblem open(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayProblem.class).putExtra("id", id);
		// setup() takes the activity through create, start and resume, and the assertions that
		// follow expect the report to be shown by the time it returns.
		return Robolectric.buildActivity(DisplayProblem.class, intent).setup().get();
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsDetailsAndPhoto() {
		// The first report stored gets id "1", because the server numbers reports from its current
		// count plus one.
		String id = reports.add("46.77", "23.59", "Hole", "Deep", "Danger", photo);
		DisplayProblem problem = open(id);
		assertEquals("Hole", text(problem, R.id.titleDisplay));
		assertEquals("Deep", text(problem, R.id.descriptionDisplay));
		assertEquals("Danger", text(problem, R.id.typeDisplay));
		assertEquals("0", text(problem, R.id.votesDisplay));
		assertEquals(LocalDate.now().toString(), text(problem, R.id.reportDateDisplay));
		// An unfixed report shows an empty fixed field.
		assertEquals("", text(problem, R.id.fixedDisplay));
		assertNotNull(((ImageView) problem.findViewById(R.id.imageDisplay)).getDrawable());
	}

	@Test
	public void unknownReportSaysServerNotFoundAndCloses() {
		// No report has id "99", so the server's problem lookup gives null and it answers 404.
		DisplayProblem problem = open("99");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Server not found!"));
		assertTrue(problem.isFinishing());
	}

	@Test
	public void signInSetsUidAndTurnsOffButtonAlreadyVoted() {
		String id = reports.add("46.77", "23.59", "Hole", "Deep", "Danger", photo);
		String token = "1234|2.AQB-x_y|5678";
		// upu maps the token to a uid ("u1" for the first token) and answers uid, voted and fixed
		// on separate lines, so index 0 is the uid.
		String uid = reports.upu(id, token).split("\n")[0];
		// This uid votes before the screen opens, so signing in must turn the important button
		// off.
		reports.action(uid, id, true, false);
		DisplayProblem problem = open(id);
		// Before sign-in no uid is known, so voting is still offered.
		assertTrue(problem.findViewById(R.id.importantButton).isEnabled());

		// The result is fed back as the stub Facebook sign-in expects it: RESULT_OK with an
		// access_token extra signs in.
		shadowOf(problem).callOnActivityResult(32665, Activity.RESULT_OK, new Intent().putExtra("access_token", token));
		assertEquals(uid, problem.uid);
		assertFalse(problem.findViewById(R.id.importantButton).isEnabled());
		// This uid has not marked the report fixed, so the fixed button stays on.
		assertTrue(problem.findViewById(R.id.fixedButton).isEnabled());
	}

	@Test
	public void importantAddsVoteShownAtOnceAndHeldByServer() {
		String id = reports.add("46.77", "23.59", "Hole", "Deep", "Danger", photo);
		DisplayProblem problem = open(id);

		problem.findViewById(R.id.importantButton).performClick();
		assertEquals("1", text(problem, R.id.votesDisplay));
		assertFalse(problem.findViewById(R.id.importantButton).isEnabled());
		// Index 3 of the problem answer is the voter count.
		assertEquals("1", reports.problem(id).split("\n")[3]);
	}

	@Test
	public void fixedMarksReportFixed() {
		String id = reports.add("46.77", "23.59", "Hole", "Deep", "Danger", photo);
		DisplayProblem problem = open(id);

		problem.findViewById(R.id.fixedButton).performClick();
		assertFalse(problem.findViewById(R.id.fixedButton).isEnabled());
		String[] report = reports.problem(id).split("\n");
		// Index 5 is the fixed flag, which is 1 once anyone marks the report fixed, and index 6 is
		// the fixed date, set to today by the first marker.
		assertEquals("1 " + LocalDate.now(), report[5] + " " + report[6]);
	}
}
