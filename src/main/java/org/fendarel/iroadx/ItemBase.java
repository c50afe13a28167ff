/*
 * Declares an empty abstract public class with no fields or methods.
 */
package org.fendarel.iroadx;

public abstract class ItemBase {}
