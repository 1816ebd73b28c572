package com.zenvator.coberim.ui;

import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Fills the @ViewInject fields of an activity or fragment from its view tree, and wires each
 * field's click method (a public void m(View) of the same object).
 */
final class ViewInjector {

	private ViewInjector() {
	}

	static void inject(final Object target, View root) {
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject == null) {
					continue;
				}
				View view = root.findViewById(inject.id());
				try {
					field.setAccessible(true);
					field.set(target, view);
					if (view != null && inject.click().length() > 0) {
						final Method method = target.getClass().getMethod(inject.click(), View.class);
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									method.invoke(target, v);
								} catch (Exception e) {
									throw new RuntimeException(e);
								}
							}
						});
					}
				} catch (Exception e) {
					throw new RuntimeException("ViewInject " + field.getName(), e);
				}
			}
		}
	}
}
