/*
 * Provides doNothing, a static method with an empty body.
 */
package org.fendarel.iroadx;

public abstract class Placeholder {
    public static void doNothing () {}
}
