/*
 * Turns gravity (or accelerometer) and magnetic-field readings into an orientation quaternion that
 * follows the current screen rotation, and posts it to native code on the render thread. Start and
 * Stop say whether listening is wanted. The activity's pause, resume and destroy callbacks, hooked
 * in the constructor, detach the listeners and reattach them while that flag holds. Each sensor
 * event updates the shared gravity or magnetic vector and then rebuilds the whole orientation from
 * the latest pair.
 */
package com.galvarex;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class MabSensors implements SensorEventListener {

	private long thiz;
	private boolean enabled = false;
	private SensorManager sensor_manager;

	float[] R = new float[16];
	float[] I = new float[16];
	private float[] rotation = new float[16];
	private float[] orientation = new float[4];
	private float[] magnetic = new float[3];
	private float[] gravity = new float[3];
	/**
	 * Becomes true on the first gravity-sensor event and stays true. After that, accelerometer
	 * readings are ignored and Attach no longer registers the accelerometer.
	 */
	private boolean use_gravity = false;
	
	private Display display = null;

	public MabSensors(long _thiz) {

		thiz = _thiz;
		sensor_manager = (SensorManager) MabActivity.getInstance()
				.getSystemService(Context.SENSOR_SERVICE);
		display = ((WindowManager) MabActivity.getInstance()
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		MabActivity.OnPause.add(this, "onPause");
		MabActivity.OnResume.add(this, "onResume");
		MabActivity.OnDestroy.add(this, "onDestroy");
	}

	/**
	 * Clears the native handle and the lifecycle hooks before stopping, so a later resume cannot
	 * reattach listeners.
	 */
	void Destroy() {
		thiz = 0;
		MabActivity.OnPause.remove(this, "onPause");
		MabActivity.OnResume.remove(this, "onResume");
		MabActivity.OnDestroy.remove(this, "onDestroy");

		Stop();
	}

	public void Start() {

		enabled = true;
		Attach();
	}

	public void Stop() {

		Detach();
		enabled = false;
	}

	private void Attach() {
		
		if(!use_gravity)
			sensor_manager.registerListener(this,
					sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);
		
		sensor_manager.registerListener(this,
				sensor_manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_GAME);
		
		sensor_manager.registerListener(this,
				sensor_manager.getDefaultSensor(Sensor.TYPE_GRAVITY),
				SensorManager.SENSOR_DELAY_GAME);
	}

	private void Detach() {
		sensor_manager.unregisterListener(this);
	}

	public void onDestroy() {
		if (enabled)
			Detach();
	}

	/**
	 * Pausing detaches but leaves enabled set, which is how onResume knows to reattach.
	 */
	public void onPause() {
		if (enabled)
			Detach();
	}

	public void onResume() {
		if (enabled)
			Attach();
	}

	public void SetMotionUpdateFrequency(float hz) {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			
			System.arraycopy(event.values, 0, magnetic, 0, 3);
		}
		
		if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
			
			// Once a gravity sensor reports, the accelerometer is no longer needed
			if(!use_gravity) {
				use_gravity = true;
				sensor_manager.unregisterListener(this, sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
			}
			
			System.arraycopy(event.values, 0, gravity, 0, 3);
		}

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			
			if(!use_gravity)
				System.arraycopy(event.values, 0, gravity, 0, 3);
			
		}

		// Runs after an event from any of the sensors, using the latest gravity and magnetic
		// vectors. When getRotationMatrix returns false, nothing is sent for this event.
		if (SensorManager.getRotationMatrix(R, I, gravity, magnetic)) {

			// Change the device relative coordinate system from the default.
			int rotation_axis_up = display.getRotation();
			// Remaps the axes to match the display's current rotation; ROTATION_0 and any other
			// value leave them unchanged.
			switch (rotation_axis_up) {
			case Surface.ROTATION_90:
				SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y,
						SensorManager.AXIS_MINUS_X, rotation);
				break;
			case Surface.ROTATION_180:
				SensorManager.remapCoordinateSystem(R,
						SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y,
						rotation);
				break;
			case Surface.ROTATION_270:
				SensorManager.remapCoordinateSystem(R,
						SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X,
						rotation);
				break;
			default:
				SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X,
						SensorManager.AXIS_Y, rotation);
				break;
			}

			// Convert the rotation matrix to a quaternion
			orientation[0] = (rotation[0] + rotation[5] + rotation[10] + 1) * .25f;
			orientation[1] = (rotation[0] - rotation[5] - rotation[10] + 1) * .25f;
			orientation[2] = (-rotation[0] + rotation[5] - rotation[10] + 1) * .25f;
			orientation[3] = (-rotation[0] - rotation[5] + rotation[10] + 1) * .25f;

			// Rounding can push a value slightly below zero, and Math.sqrt of a negative returns
			// NaN.
			if (orientation[0] < 0)
				orientation[0] = 0;
			if (orientation[1] < 0)
				orientation[1] = 0;
			if (orientation[2] < 0)
				orientation[2] = 0;
			if (orientation[3] < 0)
				orientation[3] = 0;

			orientation[0] = (float) Math.sqrt(orientation[0]);
			orientation[1] = (float) Math.sqrt(orientation[1]);
			orientation[2] = (float) Math.sqrt(orientation[2]);
			orientation[3] = (float) Math.sqrt(orientation[3]);

			// The largest magnitude keeps its positive sign. The other three take their signs from
			// off-diagonal sums or differences paired with it, so no sign is taken from a
			// component that may be near zero.
			if (orientation[0] >= orientation[1]
					&& orientation[0] >= orientation[2]
					&& orientation[0] >= orientation[3]) {
				orientation[1] *= sign(rotation[9] - rotation[6]);
				orientation[2] *= sign(rotation[2] - rotation[8]);
				orientation[3] *= sign(rotation[4] - rotation[1]);
			} else if (orientation[1] >= orientation[0]
					&& orientation[1] >= orientation[2]
					&& orientation[1] >= orientation[3]) {
				orientation[0] *= sign(rotation[9] - rotation[6]);
				orientation[2] *= sign(rotation[4] + rotation[1]);
				orientation[3] *= sign(rotation[2] + rotation[8]);
			} else if (orientation[2] >= orientation[0]
					&& orientation[2] >= orientation[1]
					&& orientation[2] >= orientation[3]) {
				orientation[0] *= sign(rotation[2] - rotation[8]);
				orientation[1] *= sign(rotation[4] + rotation[1]);
				orientation[3] *= sign(rotation[9] + rotation[6]);
			} else if (orientation[3] >= orientation[0]
					&& orientation[3] >= orientation[1]
					&& orientation[3] >= orientation[2]) {
				orientation[0] *= sign(rotation[4] - rotation[1]);
				orientation[1] *= sign(rotation[8] + rotation[2]);
				orientation[2] *= sign(rotation[9] + rotation[6]);
			}
						

			// The runnable takes a copy, as the next reading rewrites the orientation field.
			final float[] quaternion = orientation.clone();
			MabActivity.getInstance().runOnRenderThread(new Runnable() {
				@Override
				public void run() {
					nativeUpdateOrientation(thiz, quaternion[0],
							quaternion[1], quaternion[2], quaternion[3]);
				}
			});
		}
	}

	/**
	 * Zero counts as positive, so multiplying by the sign never zeroes a component.
	 */
	private float sign(float num) {

		return (num < 0 ? -1
				: 1);
	}
	
	private native void nativeUpdateOrientation(long thiz, float a, float b,
			float c, float d);

}
