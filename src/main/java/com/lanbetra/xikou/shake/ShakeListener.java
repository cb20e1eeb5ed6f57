/*
 * Starts listening to the accelerometer as soon as it is built. It calls the OnShakeListener
 * whenever an event's acceleration magnitude, less standard gravity, exceeds SHAKE_THRESHOLD. stop
 * unregisters and start registers again. start does nothing without a sensor service or an
 * accelerometer.
 */
package com.lanbetra.xikou.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇监听：加速度超过阈值时回调 onShake。创建即开始监听，stop 后由 start 重新开始。
 */
public class ShakeListener implements SensorEventListener {
	/** 去掉重力后的加速度阈值（m/s²） */
	private static final float SHAKE_THRESHOLD = 10f;

	private SensorManager sensorManager;
	private OnShakeListener onShakeListener;

	public interface OnShakeListener {
		void onShake();
	}

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		start();
	}

	public void start() {
		if (sensorManager == null) {
			return;
		}
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stop() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	/**
	 * Events that arrive before a listener is set are dropped.
	 */
	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// Gravity is about 9.81, so a reading of (0, 0, 20) gives about 10.19, which passes. A
		// device at rest gives about 0.
		double force = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
		// Each qualifying event calls onShake, so a shake that spans several events calls it
		// several times.
		if (force > SHAKE_THRESHOLD && onShakeListener != null) {
			onShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
