/* Stand-in for the host payment module's priority mark on a plug-in class. Not the host's code. */
package com.vellelia.yes.yespay;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface LevelAnnotation {
	int level();
}
