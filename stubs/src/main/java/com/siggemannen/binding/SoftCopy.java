// Stand-in for the outside library com.siggemannen.binding: marks beans an AModel keeps as they are instead of
// taking a deep copy as its snapshot.
package com.siggemannen.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SoftCopy {
}
