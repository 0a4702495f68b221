/* Stand-in for the Tauri Android runtime (not served by any registry here): a plugin and the permissions it asks for. */
package app.tauri.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TauriPlugin {
    Permission[] permissions() default {};
}
