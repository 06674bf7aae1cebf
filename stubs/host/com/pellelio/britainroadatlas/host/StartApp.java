// The app's start on this machine: Robolectric is the Android host (the map engine and the store's
// billing service are the stand-ins in this folder). Not a test of a job. Run it as README.md says:
//   mvn -q -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false verify [-Dstart.map=FILE|sample]
//       [-Dstart.mapName=OS_GB_500K.tpk] [-Dstart.gazetteer=FILE] [-Dstart.png=screen.png]
// It seeds the files dir with a tile package (or a small sample one) and the databases dir with a
// gazetteer, starts App and BritainRoadAtlasActivity, prints what the screen shows and writes a PNG of it.
package com.pellelio.britainroadatlas.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.pellelio.britainroadatlas.BritainRoadAtlasActivity;
import com.pellelio.britainroadatlas.TilePackageFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		StoreBillingStandIn.install(app);
		String map = System.getProperty("start.map", "");
		File mapFile = new File(app.getFilesDir(), System.getProperty("start.mapName", "OS_GB_500K.tpk"));
		if (map.equals("sample")) {
			TilePackageFile.write(mapFile, 10513197L);
		} else if (!map.isEmpty()) {
			Files.copy(new File(map).toPath(), mapFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		String gazetteer = System.getProperty("start.gazetteer", "");
		if (!gazetteer.isEmpty()) {
			File databases = new File(app.getFilesDir().getParentFile(), "databases");
			databases.mkdirs();
			Files.copy(new File(gazetteer).toPath(), new File(databases, "GAZ50K.db").toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}

		BritainRoadAtlasActivity activity = Robolectric.buildActivity(BritainRoadAtlasActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		System.out.println("== Screen of " + activity.getTitle());
		print(screen, "");
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("start.png", "screen.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== Screenshot written to " + png);
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
		if (view instanceof MapView) {
			MapView mapView = (MapView) view;
			System.out.println(indent + "map" + id + ": " + (mapView.isLoaded()
					? "loaded, wkid " + mapView.getSpatialReference().getID() + ", scale 1:" + Math.round(mapView.getScale())
							+ ", centre " + Math.round(mapView.getCenter().getX()) + " " + Math.round(mapView.getCenter().getY())
					: "not loaded") + ", " + mapView.getLayers().length + " layers");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + id + ": \"" + ((TextView) view).getText()
					+ "\"" + (view.isEnabled() ? "" : " (disabled)"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
