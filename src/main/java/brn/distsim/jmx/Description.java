/*
 * Runtime-retained annotation carrying description text for types, methods and parameters, read
 * reflectively by DescriptionMBean.
 */
package brn.distsim.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface Description {
   String value();
}
