/*
 * Parses a server JSON string into a static list of areas and tracks which area is current by
 * index. setAreases must run first, or the list is empty and getCurrentArea returns null. Parsing
 * points the index at the last entry whose IsDefault is "1", and setToDefault applies the same
 * rule again later. Both fields are static, so the singleton only gives access to state shared
 * across the app.
 */
package com.talteto.bigfarmer.utils;

import com.talteto.bigfarmer.Datas.Areas;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AreasManager {

	private static List<Areas> areases = new ArrayList<Areas>();
	private static int mCurrentAreasIndex;

	private static AreasManager areasManager;

	public static AreasManager getInstance() {
		if (areasManager == null) {
			synchronized (AreasManager.class) {
				if (areasManager == null) {
					areasManager = new AreasManager();
				}
			}
		}
		return areasManager;
	}

	public void setAreases(String string) {
		try {
			// The old list is dropped before parsing starts. If a field is missing partway
			// through, the exception is caught and only the entries read so far remain.
			areases = new ArrayList<Areas>();
			JSONObject json = new JSONObject(string);
			JSONArray list = json.getJSONArray("AreasList");
			for (int i = 0; i < list.length(); i++) {
				JSONObject ob = list.getJSONObject(i);
				Areas area = new Areas();
				area.ID = ob.getInt("ID");
				area.AreaName = ob.getString("AreaName");
				area.Remark = ob.getString("Remark");
				area.ColorCode = ob.getString("ColorCode");
				area.WelcomeImgSrc = ob.getString("WelcomeImgSrc");
				area.isDefault = ob.getString("IsDefault");
				// If no entry has IsDefault "1", the index keeps its earlier value. When the new
				// list is shorter than that index, getCurrentArea returns null.
				if (area.isDefault.equals("1")) {
					mCurrentAreasIndex = i;
				}
				areases.add(area);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<Areas> getAreaList() {
		return areases;
	}

	public void setCurrentAreasIndex(int index) {
		// Only the upper bound is checked, so a negative index is stored; getCurrentArea then
		// returns null for it.
		if (areases != null && index < areases.size()) {
			mCurrentAreasIndex = index;
		}
	}

	public Areas getCurrentArea() {
		if (areases != null && mCurrentAreasIndex >= 0
				&& mCurrentAreasIndex < areases.size()) {
			return areases.get(mCurrentAreasIndex);
		} else {
			return null;
		}
	}

	public int getCurrentAreaIndex() {
		return mCurrentAreasIndex;
	}

	public void setToDefault() {
		for (int i = 0; i < areases.size(); i++) {
			if (areases.get(i).isDefault.equals("1")) {
				mCurrentAreasIndex = i;
			}
		}
	}
}
