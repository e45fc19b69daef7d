package com.syvorio.android.hardware;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import java.util.ArrayList;

/**
 * Follows the default display's rotation and tells listeners when it changes. The app calls init
 * once, before it creates the views that listen.
 */
public class RotationManager {
	public interface OnRoationChangeListener {
		void onRotationChanged(int rotation);
	}

	private static Display sDisplay;
	private static int sRotation = Surface.ROTATION_0;
	private static final ArrayList<OnRoationChangeListener> sListeners = new ArrayList<OnRoationChangeListener>();

	private static final DisplayManager.DisplayListener sDisplayListener = new DisplayManager.DisplayListener() {
		@Override
		public void onDisplayAdded(int displayId) {
		}

		@Override
		public void onDisplayRemoved(int displayId) {
		}

		@Override
		public void onDisplayChanged(int displayId) {
			if (sDisplay == null || displayId != sDisplay.getDisplayId()) {
				return;
			}
			int rotation = sDisplay.getRotation();
			if (rotation != sRotation) {
				sRotation = rotation;
				for (OnRoationChangeListener l : new ArrayList<OnRoationChangeListener>(sListeners)) {
					l.onRotationChanged(rotation);
				}
			}
		}
	};

	public static void init(Context context) {
		DisplayManager manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
		manager.unregisterDisplayListener(sDisplayListener);
		sDisplay = manager.getDisplay(Display.DEFAULT_DISPLAY);
		sRotation = sDisplay.getRotation();
		manager.registerDisplayListener(sDisplayListener, new Handler(Looper.getMainLooper()));
	}

	/**
	 * The default display's current rotation, a Surface.ROTATION_* value; ROTATION_0 before init.
	 */
	public static int getRotation() {
		return sDisplay == null ? Surface.ROTATION_0 : sDisplay.getRotation();
	}

	public static String rotationToString(int rotation) {
		switch (rotation) {
		case Surface.ROTATION_0:
			return "ROTATION_0";
		case Surface.ROTATION_90:
			return "ROTATION_90";
		case Surface.ROTATION_180:
			return "ROTATION_180";
		case Surface.ROTATION_270:
			return "ROTATION_270";
		default:
			return "ROTATION_" + rotation;
		}
	}

	public static void addOnRoationChangeListener(OnRoationChangeListener listener) {
		if (!sListeners.contains(listener)) {
			sListeners.add(listener);
		}
	}

	public static void removeOnRoationChangeListener(OnRoationChangeListener listener) {
		sListeners.remove(listener);
	}
}
