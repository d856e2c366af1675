/*
 * Exercises three engine-facing services inside a resumed MabActivity: SIFStoredValues persisting
 * through Backup, MabUIEditableTextField relaying typed text and keyboard actions, and MabSensors
 * turning sensor readings into orientation updates. Each test reads what the engine received from
 * the Engine log that the EngineShadows shadows fill, so setUp clears it first. The first number
 * after each record name is the handle the object was built with (9, 10, 3). Calls that go through
 * the render thread are checked only after Engine.drainRenderThread, and UI-thread work only after
 * idling the main looper.
 */
package com.galvarex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Stored values, the text field and orientation sensors, as the engine drives them. */
@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {

	private MabActivity activity;

	@Before
	public void setUp() {
		Engine.clear();
		// A resumed activity supplies the content layout the text fields attach to and the render
		// thread the tests queue work on.
		activity = MabActivityTest.start();
	}

	@Test
	public void storedValuesComeBackInANewInstanceAndMissingOnesReadAsDefaults() throws Exception {
		// Writes go through handle 1 and reads through a fresh handle 2, so the values must
		// survive Backup rather than live in the first instance.
		SIFStoredValues values = Engine.create(SIFStoredValues.class, 1L);
		values.SetInt("coins", 42);
		values.SetFloat("volume", 0.75f);
		values.SetBool("tutorial_done", true);
		values.SetString("name", "Ann");
		values.SetLong("last_seen", 1234567890123L);
		SIFStoredValues.Backup();

		SIFStoredValues again = Engine.create(SIFStoredValues.class, 2L);
		assertEquals(42, again.GetInt("coins"));
		assertEquals(0.75f, again.GetFloat("volume"), 0f);
		assertTrue(again.GetBool("tutorial_done"));
		assertEquals("Ann", again.GetString("name"));
		assertEquals(1234567890123L, again.GetLong("last_seen"));
		// Keys never written read as 0 for ints and as an empty string for strings.
		assertEquals(0, again.GetInt("gems"));
		assertEquals("", again.GetString("nickname"));
	}

	@Test
	public void textFieldSendsTypedTextDoneNextAndPreviousToEngine() throws Exception {
		final MabUIEditableTextField field = new MabUIEditableTextField(9);
		// With these Create arguments the EditText asks the keyboard for a Next key but not for a
		// Previous one.
		field.Create("hi", 1, false, true, false);
		// The field's EditText is the first child of a RelativeLayout that Create adds as the
		// content layout's first child.
		RelativeLayout background = (RelativeLayout) activity.getContentLayout().getChildAt(0);
		EditText text = (EditText) background.getChildAt(0);
		assertEquals("hi", field.GetText());
		assertEquals(EditorInfo.IME_FLAG_NAVIGATE_NEXT, text.getImeOptions() & EditorInfo.IME_FLAG_NAVIGATE_NEXT);
		assertEquals(0, text.getImeOptions() & EditorInfo.IME_FLAG_NAVIGATE_PREVIOUS);

		// Two keys in one frame: each edit reaches the engine with its own before text.
		final CountDownLatch frame = new CountDownLatch(1);
		// Blocking the render thread on the latch keeps both setText edits below in one pending
		// frame until countDown releases it.
		activity.runOnRenderThread(new Runnable() {
			public void run() {
				try {
					frame.await();
				} catch (InterruptedException e) {
				}
			}
		});
		text.setText("hey");
		text.setText("hey!");
		frame.countDown();
		// A key typed after the engine sets its text, before the UI thread applies it, is not lost.
		activity.runOnRenderThread(new Runnable() {
			public void run() {
				field.SetText("set by engine");
			}
		});
		// The drain makes SetText run before "typed" is entered, while the main looper has not yet
		// applied the engine's text.
		Engine.drainRenderThread(activity);
		text.setText("typed");
		shadowOf(Looper.getMainLooper()).idle();
		// The engine's text wins on screen, yet the record list below still carries the "hey!" to
		// "typed" edit.
		assertEquals("set by engine", field.GetText());
		text.onEditorAction(EditorInfo.IME_ACTION_DONE);
		text.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		text.onEditorAction(EditorInfo.IME_ACTION_PREVIOUS);
		// After Remove the content layout is empty and GetText falls back to an empty string.
		field.Remove();
		assertEquals(0, activity.getContentLayout().getChildCount());
		assertEquals("", field.GetText());

		// Draining first lets every queued engine call arrive before the list is compared; named
		// matches by prefix, so one query gathers all four record kinds.
		Engine.drainRenderThread(activity);
		assertEquals(Arrays.asList("nativeTextChanged 9 hi hey", "nativeTextChanged 9 hey hey!",
				"nativeTextChanged 9 hey! typed", "nativeTextDone 9", "nativeTextGotoNext 9",
				"nativeTextGotoPrevious 9"), Engine.named("nativeText"));

		// Text the engine sets within the first 100 ms, shorter than the first, takes the caret.
		final MabUIEditableTextField other = new MabUIEditableTextField(10);
		other.Create("longer", 0, false, false, false);
		// The first field's EditText is gone, so the new one is fetched from the same position.
		text = (EditText) ((RelativeLayout) activity.getContentLayout().getChildAt(0)).getChildAt(0);
		other.SetText("x");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// "longer" had 6 characters; the caret stands at 1, the end of "x".
		assertEquals(1, text.getSelectionStart());
		// A SetText just after a Remove, in one frame, finds the field gone.
		activity.runOnRenderThread(new Runnable() {
			public void run() {
				other.Remove();
				other.SetText("gone");
			}
		});
		Engine.drainRenderThread(activity);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, activity.getContentLayout().getChildCount());
	}

	@Test
	public void sensorReadingsGiveEngineAUnitQuaternionAndListenersFollowPause() throws Exception {
		// Registering the three sensors with the shadow manager lets Start find them and lets
		// hasListener report each registration.
		SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(manager);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(magnetic);
		sensors.addSensor(gravity);
		sensors.addSensor(accelerometer);

		// Handle 3 comes back as the first number of each orientation record.
		MabSensors orientation = new MabSensors(3);
		orientation.Start();
		assertTrue(sensors.hasListener(orientation, accelerometer));
		// The accelerometer listener is dropped once a gravity reading arrives; this one has
		// length about 9.81, since 4.9² + 8.5² ≈ 96.26.
		orientation.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[] { 0f, 4.9f, 8.5f }).build());
		assertFalse(sensors.hasListener(orientation, accelerometer));
		orientation.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(new float[] { 5f, 20f, -40f }).build());

		List<String> update = Engine.await("nativeUpdateOrientation", 1);
		// A record splits into name, handle, then the four quaternion components at indexes 2 to
		// 5, whose squares must sum to 1 within 1e-3.
		String[] parts = update.get(0).split(" ");
		assertEquals("3", parts[1]);
		double norm = 0;
		for (int i = 2; i < 6; ++i) {
			norm += Float.parseFloat(parts[i]) * Float.parseFloat(parts[i]);
		}
		assertEquals(1.0, norm, 1e-3);

		// Listeners follow the activity: gone while paused, back on resume, and gone for good
		// after Destroy.
		activity.onPause();
		assertFalse(sensors.hasListener(orientation, magnetic));
		activity.onResume();
		assertTrue(sensors.hasListener(orientation, magnetic));
		orientation.Destroy();
		assertFalse(sensors.hasListener(orientation, gravity));
	}
}
