/*
 * Holds four public static mutable String lists, two for crops and two for services. Each starts
 * empty and is shared across the whole app.
 */
package com.talteto.bigfarmer.utils;

import java.util.ArrayList;

public class ConfigFromServer {
	
	public static ArrayList<String> cropValue = new ArrayList<String>();
	
	public static ArrayList<String> cropCode = new ArrayList<String>();
	
	public static ArrayList<String> serviceCode = new ArrayList<String>();
	
	public static ArrayList<String> serviceValue = new ArrayList<String>();

}
