package com.torrotro.xlplatform;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Starts (afterPropertiesSet) and stops (destroy) the JCR repository of a product.
 */
public interface XlRepositoryFactory extends InitializingBean, DisposableBean {
}
