package com.torrotro.deployit.engine.spi.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose @Subscribe methods receive the events on the bus. EventBusHolder creates
 * one instance of each such class on the class path.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DeployitEventListener {
}
