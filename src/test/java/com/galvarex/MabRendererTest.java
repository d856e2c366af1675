/*
 * Feeds MabGLSurfaceView and its MabRenderer touch events, surface callbacks and frames by hand,
 * as GLSurfaceView would, and checks the engine calls that follow. Touches are queued to the
 * render thread and carry their times in seconds. Frames move from a splash frame to InitGraphics
 * and then to rendering. A screenshot request is served during a later frame by reading pixels
 * through a proxied GL10. setUp clears Engine and starts an activity through MabActivityTest; the
 * flipper's first child holds the GL view at index 0.
 */
package com.galvarex;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.galvarex.MabCore.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.opengles.GL10;

/** Touches, frames and screenshots, driven as GLSurfaceView drives its renderer. */
@RunWith(RobolectricTestRunner.class)
public class MabRendererTest {

	private MabActivity activity;
	private MabGLSurfaceView view;

	@Before
	public void setUp() {
		Engine.clear();
		activity = MabActivityTest.start();
		view = (MabGLSurfaceView) ((android.view.ViewGroup) activity.getViewFlipper().getChildAt(0)).getChildAt(0);
	}

	@Test
	public void touchesReachEngineOnRenderThreadHistoryFirstInSeconds() throws Exception {
		// Event times are in milliseconds and reach the engine in seconds: 1500 becomes 1.5.
		assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 1500, MotionEvent.ACTION_DOWN, 10, 20, 0)));
		MotionEvent move = MotionEvent.obtain(0, 2000, MotionEvent.ACTION_MOVE, 11, 21, 0);
		// addBatch moves the 2000 sample into history, so the move is reported twice: the
		// historical point at 2.0 before the current one at 2.5.
		move.addBatch(2500, 12, 22, 1, 1, 0);
		view.onTouchEvent(move);
		view.onTouchEvent(MotionEvent.obtain(0, 3000, MotionEvent.ACTION_UP, 13, 23, 0));
		// A cancel ends both pointers that are down.
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[0].id = 0;
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = 14;
		at[0].y = 24;
		at[1].x = 15;
		at[1].y = 25;
		// Each of the two pointers gets its own nativeTouchCancel, with its id and coordinates, at
		// 3250 ms, that is 3.25.
		view.onTouchEvent(MotionEvent.obtain(0, 3250, MotionEvent.ACTION_CANCEL, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		// An unvalidated view refuses touches: onTouchEvent returns false and nothing for the 4000
		// event reaches the engine.
		view.validated = false;
		assertFalse(view.onTouchEvent(MotionEvent.obtain(0, 4000, MotionEvent.ACTION_DOWN, 1, 1, 0)));

		Engine.drainRenderThread(activity);
		assertEquals(Arrays.asList("nativeTouchDown 0 10.0 20.0 1.5", "nativeTouchMove 0 11.0 21.0 2.0",
				"nativeTouchMove 0 12.0 22.0 2.5", "nativeTouchUp 0 13.0 23.0 3.0", "nativeTouchCancel 0 14.0 24.0 3.25",
				"nativeTouchCancel 1 15.0 25.0 3.25"),
				Engine.named("nativeTouch"));
		// The touch calls run on the GL thread, not on the thread that delivered the event.
		assertTrue(Engine.threadOf("nativeTouchDown").startsWith("GLThread"));
	}

	@Test
	public void framesGoSplashThenInitGraphicsThenRenderWithSpinnerAroundContext() throws Exception {
		MabRenderer renderer = view.mRenderer;
		final int[] frames = new int[1];
		// OnDrawFrame listeners are called by method name, so the anonymous class needs only an
		// onFrame method.
		Object counter = new Object() {
			void onFrame() {
				frames[0]++;
			}
		};
		MabRenderer.OnDrawFrame.add(counter, "onFrame");
		activity.setSplashScreenResource(R.drawable.closeicon);
		// Draining runs whatever setSplashScreenResource queued before the surface callbacks
		// start.
		Engine.drainRenderThread(activity);

		renderer.onSurfaceCreated(null, null);
		assertFalse(activity.isLoadingWheelVisible());
		renderer.onSurfaceChanged(null, 64, 48);
		// The first frame only draws the splash; InitGraphics waits for the next frame, with the
		// size given to onSurfaceChanged.
		renderer.onDrawFrame(null);
		assertNotNull(renderer.splash_renderer);
		assertTrue(Engine.named("nativeInitGraphics").isEmpty());
		renderer.onDrawFrame(null);
		assertNull(renderer.splash_renderer);
		renderer.onDrawFrame(null);
		renderer.onDrawFrame(null);
		MabRenderer.OnDrawFrame.remove(counter, "onFrame");

		// Starting the sublist at the context acquisition cuts off the calls made during startup.
		assertEquals(Arrays.asList("nativeOnGraphicsContextAquired", "nativeResize 64 48", "nativeInitGraphics 64 48",
				"nativeRender", "nativeRender"), Engine.calls.subList(Engine.calls.indexOf("nativeOnGraphicsContextAquired"), Engine.calls.size()));
		// Four draws give one splash frame, InitGraphics and two renders; OnDrawFrame fires twice,
		// matching the two nativeRender calls.
		assertEquals(2, frames[0]);
	}

	@Test
	public void screenshotGivesListenerTheAreaWithRedAndBlueSwappedAndRowsFlipped() throws Exception {
		MabRenderer renderer = view.mRenderer;
		renderer.onSurfaceChanged(null, 4, 4);
		final AtomicReference<Bitmap> shot = new AtomicReference<Bitmap>();
		// The top of the screen is GL's last rows.
		MabRenderer.ScreenshotListener listener = new MabRenderer.ScreenshotListener() {
			public void Done(Bitmap bitmap) {
				shot.set(bitmap);
			}
		};
		// The rect uses screen coordinates with the top at 0, while glReadPixels counts rows from
		// the bottom: y = 4 - 2 = 2, so the read is x 1, y 2, 2 by 2.
		activity.takeScreenshot(new Rect(1, 0, 3, 2), listener);
		Engine.drainRenderThread(activity);

		// glReadPixels gives RGBA bytes, bottom row first: red then green below, blue then white above
		final int[] gl_pixels = { 0xff0000ff, 0xff00ff00, 0xffff0000, 0xffffffff };
		final int[] area = new int[4];
		// The proxy answers every GL call with null; for glReadPixels it records x, y, width and
		// height and fills the buffer argument.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("glReadPixels")) {
					for (int i = 0; i < 4; ++i) {
						area[i] = (Integer) args[i];
					}
					((IntBuffer) args[6]).put(gl_pixels);
				}
				return null;
			}
		});
		renderer.onDrawFrame(gl);
		renderer.onDrawFrame(gl);
		// The listener gets nothing on the first two frames after the request; the bitmap arrives
		// on the third.
		assertNull(shot.get());
		renderer.onDrawFrame(gl);

		assertArrayEquals(new int[] { 1, 2, 2, 2 }, area);
		Bitmap bitmap = shot.get();
		assertEquals(2, bitmap.getWidth());
		// Bitmap row 0 comes from GL's last row, and red and blue are swapped in each pixel for
		// Bitmap's channel order.
		assertEquals(Color.BLUE, bitmap.getPixel(0, 0));
		assertEquals(Color.WHITE, bitmap.getPixel(1, 0));
		assertEquals(Color.RED, bitmap.getPixel(0, 1));
		assertEquals(Color.GREEN, bitmap.getPixel(1, 1));
		assertEquals(2, Engine.named("nativeRender").size());

		// A rect larger than the surface gives the whole surface.
		activity.takeScreenshot(new Rect(0, 0, 8, 6), listener);
		Engine.drainRenderThread(activity);
		for (int i = 0; i < 3; ++i) {
			renderer.onDrawFrame(gl);
		}
		assertArrayEquals(new int[] { 0, 0, 4, 4 }, area);
		assertEquals(4, shot.get().getHeight());
	}
}
