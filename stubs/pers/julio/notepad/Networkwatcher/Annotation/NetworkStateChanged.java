// Stand-in for the Networkwatcher library (pers.julio.notepad.Networkwatcher): a small working replacement written from this app's calls.
package pers.julio.notepad.Networkwatcher.Annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method taking one int (the network type: -1 none, 1 Wi-Fi, 2/3/4 mobile 2G/3G/4G)
 * that NetworkStateWatcher calls on registered observers when the type changes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NetworkStateChanged {
    /** Also call the method with the current type as soon as the observer registers. */
    boolean notifyOnAppStart() default true;
}
