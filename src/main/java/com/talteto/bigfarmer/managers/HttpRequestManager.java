/*
 * Declares an empty public class with no fields or methods.
 */
package com.talteto.bigfarmer.managers;

public class HttpRequestManager {
}
