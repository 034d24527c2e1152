/*
 * Exposes the Spring-managed JcrTemplate through a static accessor for code that cannot have it
 * injected. get returns null until Spring constructs this bean, and a later instance replaces the
 * stored template.
 */
package com.torrotro.deployit.jcr;

import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JcrTemplateHolder {

	private static final AtomicReference<JcrTemplate> TEMPLATE_HOLDER = new AtomicReference<JcrTemplate>();

	@Autowired
	public JcrTemplateHolder(JcrTemplate template) {
		TEMPLATE_HOLDER.getAndSet(template);
	}

	public static JcrTemplate get() {
		return TEMPLATE_HOLDER.get();
	}
}
