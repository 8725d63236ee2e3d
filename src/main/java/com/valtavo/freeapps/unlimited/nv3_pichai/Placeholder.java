/*
 * An empty public class with no fields or methods.
 */
package com.valtavo.freeapps.unlimited.nv3_pichai;

public class Placeholder {
}
