/*
 * Loads a province and city table once from a bundled asset and serves it as JSON arrays or string
 * lists. The static block reads the whole asset and parses it. It keeps the p array of province
 * names and the c object, which maps each province to a JSON array of cities. If loading fails,
 * provinces stays an empty array and allCities stays null.
 */
package com.ixdera.Util;

import com.ixdera.activity.APPEntryActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaUtil {

	public static JSONArray provinces =  new JSONArray();
	private static JSONObject allCities;
	
	static {
		try {
			byte[] buffer = new byte[1024];
		    InputStream is = APPEntryActivity.assetManager.open("provices_and_cities.txt");
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    int ret=0;
		    while(ret !=-1 ){
		        ret=is.read(buffer);
		        if(ret!=-1) baos.write(buffer,0,ret);
		        if(ret==-1){
		          ret=-1;
		        }
		    }
		    // Decoded with the platform default charset.
		    JSONObject jsonObject = new JSONObject( new String(baos.toByteArray()) );
			JSONArray provinces = jsonObject.getJSONArray("p");
			JSONObject allCities = jsonObject.getJSONObject("c");
			AreaUtil.provinces = provinces;
			AreaUtil.allCities = allCities;
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	public static JSONArray getCities(String province) {
		JSONArray cities = null;
		try {
			cities = allCities.getJSONArray(province);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cities;
	}
	
	public static List<String> getProvinces() {
		List<String> result = new ArrayList<String>();
		// Both list methods pad the result with an empty string at each end, so n names yield n+2
		// entries.
		result.add("");
		try {
			for (int i = 0; i < provinces.length(); i++) {
				String province = provinces.getString(i);
				result.add(province);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		result.add("");
		return result;
	}
	
	public static List<String> getCitiesList(String province) {
		List<String> result = new ArrayList<String>();
		result.add("");
		try {
			// An unknown province throws JSONException, which is caught below, leaving only the
			// two padding entries.
			JSONArray jsonArray = allCities.getJSONArray(province);
			for (int i = 0; i < jsonArray.length(); i++) {
				String city = jsonArray.getString(i);
				result.add(city);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		result.add("");
		return result;
	}
	
}
