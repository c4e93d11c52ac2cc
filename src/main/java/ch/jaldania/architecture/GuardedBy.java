package ch.jaldania.architecture;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field is only accessed while holding the named lock.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface GuardedBy {
    GuardedByLock lock();

    /**
     * Name of the field holding the lock, for {@link GuardedByLock#EXPLICIT_OBJECT}.
     */
    String lockObjectName() default "";
}
