/*
 * Keeps the context Spring hands over at startup in a static field, so code outside Spring can
 * look beans up by name. getBean called before that handover fails with a NullPointerException.
 */
package com.cloud.resource.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 从资源模块的Spring上下文中取得bean（上下文启动时把自己交给本类）
 */
public class SpringUtil implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static Object getBean(String beanName) {
		return context.getBean(beanName);
	}
}
