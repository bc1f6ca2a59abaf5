/*
 * Wraps one portrait String, which is public and also reachable through a getter and setter.
 */
package com.talteto.bigfarmer.model;

public class PhotoEntity {

	public String getPortrait() {
		return Portrait;
	}

	public void setPortrait(String portrait) {
		Portrait = portrait;
	}

	public String Portrait;

}
