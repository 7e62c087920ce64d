package com.mellario.webapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the app in its host (Robolectric) against the stub backend, prints the
 * texts on the main screen and writes a picture of it to target/start.png.
 * Run: mvn -B test -Dtest=WaStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(WaHttpRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaStart {

	@Test
	public void start() throws Exception {
		WaMainActivity activity = WaHost.launchMain().get();
		WaHost.waitFor(() -> false, 3000);
		View root = activity.getWindow().getDecorView();
		System.out.println("== main screen texts ==");
		print(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen written to target/start.png ==");
	}

	static void print(View v) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
