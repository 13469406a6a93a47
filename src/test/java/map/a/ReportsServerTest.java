package map.a;

import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

import reports.ReportsServer;

import static org.robolectric.Shadows.shadowOf;

/** Starts the reports server replacement from stubs/server on port 80 for each test. */
public abstract class ReportsServerTest {
	ReportsServer reports = new ReportsServer();
	HttpServer http;
	byte[] photo;

	@Before
	public void startServer() throws Exception {
		http = reports.start(80);
		photo = Files.readAllBytes(Paths.get("src/main/res/drawable/pin_red.png"));
	}

	@After
	public void stopServer() {
		http.stop(0);
	}

	/** The file that the camera writes, as Map names it. */
	static File pic() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "eyeSore/pic.jpg");
	}

	/** Runs the main looper until a toast shows, while a background task works. */
	static String awaitToast() throws InterruptedException {
		for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}
}
