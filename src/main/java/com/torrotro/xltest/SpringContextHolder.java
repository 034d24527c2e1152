/*
 * Gives code outside Spring static access to the container: Spring calls setApplicationContext
 * when it creates this bean, and the static getters then look beans up by type or name. Before
 * that call the context is null and every getter fails.
 */
package com.torrotro.xltest;

import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xlplatform.jcr.ModeShapeRepositoryFactoryBean;
import com.torrotro.xltest.service.EventRepository;

import org.elasticsearch.client.Client;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SpringContextHolder implements ApplicationContextAware {

	private static ApplicationContext applicationContext = null;

	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		SpringContextHolder.applicationContext = applicationContext;
	}

	public static RepositoryService getRepositoryService() {
		return applicationContext.getBean(RepositoryService.class);
	}

	public static EventRepository getEventRepository(){
		return applicationContext.getBean(EventRepository.class);
	}

	public static Client getElasticSearchClient(){
		return applicationContext.getBean(Client.class);
	}

	/**
	 * Goes through the ContextConfig bean, which UpgradeContextConfig also matches, so the call
	 * returns the container-managed factory.
	 */
	public static ModeShapeRepositoryFactoryBean modeShapeRepositoryFactoryBean() { return applicationContext.getBean(ContextConfig.class).getModeShapeFactory(); }

	/**
	 * Looked up by the property key, which is the bean name given to loadDemoData in
	 * AbstractContextConfig.
	 */
	public static Boolean loadDemoData() { return applicationContext.getBean(SystemProperties.LOAD_DEMO_DATA, Boolean.class); }

}
