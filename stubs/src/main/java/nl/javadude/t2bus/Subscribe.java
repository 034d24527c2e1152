// Stand-in for the event-bus library t2bus (nl.javadude.t2bus), which no registry serves: only the
// annotation its callers use. com.torrotro.deployit.event.EventBusHolder delivers the events.
package nl.javadude.t2bus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of one parameter that receives each published event of that parameter's type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
}
