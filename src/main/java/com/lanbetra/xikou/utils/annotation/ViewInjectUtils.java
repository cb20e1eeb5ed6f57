package com.lanbetra.xikou.utils.annotation;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Fills the fields of an activity that carry @ViewInject(values = R.id.x) with the view of that
 * id, looked up with findViewById. It must be called after setContentView. A view whose type does
 * not fit the field throws, so a wrong layout shows at once.
 */
public class ViewInjectUtils {

	public static void inject(Activity activity) {
		Class<?> clazz = activity.getClass();
		// The annotated fields may also be declared in a screen's own base classes.
		while (clazz != null && clazz != Activity.class) {
			for (Field field : clazz.getDeclaredFields()) {
				ViewInject viewInject = field.getAnnotation(ViewInject.class);
				if (viewInject == null) {
					continue;
				}
				View view = activity.findViewById(viewInject.values());
				try {
					field.setAccessible(true);
					field.set(activity, view);
				} catch (IllegalAccessException e) {
					throw new RuntimeException("cannot inject view into " + field, e);
				}
			}
			clazz = clazz.getSuperclass();
		}
	}
}
