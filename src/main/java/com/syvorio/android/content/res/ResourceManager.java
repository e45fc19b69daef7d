package com.syvorio.android.content.res;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Serves the app's drawables by name. The app calls init once, before it creates the views that
 * ask for them.
 */
public class ResourceManager {
	private static Context sContext;

	public static void init(Context context) {
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * The drawable resource of that name, or null where there is none.
	 */
	public static Drawable getDrawable(String name) {
		Resources res = sContext.getResources();
		int id = res.getIdentifier(name, "drawable", sContext.getPackageName());
		return id == 0 ? null : res.getDrawable(id, sContext.getTheme());
	}

	/**
	 * As getDrawable, but a missing name throws Resources.NotFoundException that names it.
	 */
	public static Drawable getDrawableChecked(String name) {
		Drawable drawable = getDrawable(name);
		if (drawable == null) {
			throw new Resources.NotFoundException("drawable " + name);
		}
		return drawable;
	}
}
