/*
 * Declares an empty abstract base type with no members or behaviour.
 */
package org.fendarel.iroadx;

public abstract class MarkerBase {}
