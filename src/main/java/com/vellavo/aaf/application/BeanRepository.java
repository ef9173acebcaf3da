package com.vellavo.aaf.application;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the application's shared beans. A bean is found by any of its types, so a
 * ChristmasSettingsHandler is returned for SettingsHandler.class.
 */
public class BeanRepository {

	private List<Object> beans = new ArrayList<Object>();

	public void registerBean(Object bean) {
		beans.add(bean);
	}

	/**
	 * Returns the first registered bean of the given type, or null when there is none.
	 */
	public <T> T getBean(Class<T> beanClass) {
		for (Object bean : beans) {
			if (beanClass.isInstance(bean)) {
				return beanClass.cast(bean);
			}
		}
		return null;
	}
}
