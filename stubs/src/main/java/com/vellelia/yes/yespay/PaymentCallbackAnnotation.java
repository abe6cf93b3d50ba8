/* Stand-in for the host payment module's mark of a payment callback class. Not the host's code. */
package com.vellelia.yes.yespay;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PaymentCallbackAnnotation {
}
