/*
 * Reads camera command responses, which are JSON objects with Result and Requested fields, into
 * DataBundle key-value stores. parse clears a non-null target, records Result and Requested, and
 * only when Result is Success picks one of five private helpers by Requested; each helper copies
 * the fields present under Data. getMediaInfoArray instead fills an array of bundles from the
 * MediaList entries. isSuccess and isErrorSession test a Result held either in a bundle or in raw
 * text. The JSON lookups come from JsonParser.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import com.renvetro.cam_coach_v1.platform.data.DataBundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandParser extends JsonParser implements WebApi {
	private static final boolean D = false;
	private static final String TAG = "C3Z " + CommandParser.class.getSimpleName();
	

	protected CommandParser(){}
	
	
	/**
	 * True only when src builds to a JSON object whose Result equals Success exactly, case
	 * included; a null build result gives false.
	 */
	public static boolean isSuccess(final String src)  {
		final JSONObject json = buildJson(src);
		final boolean ret;
		if(json != null) {
			final String strResult = parseStringFromJson(json, "Result");
			if(true == "Success".equals(strResult)) {
				ret = true;
			} else {
				ret = false;
			}
		} else {
			ret = false;
		}
		
        return ret;
    }

	
	/**
	 * data must be non-null. equals is called on the literal, so a null Result gives false.
	 */
	public static boolean isSuccess(final DataBundle data) {
		final boolean ret;
		if(true == "Success".equals(data.getString("Result"))) {
			ret = true;
		} else {
			ret = false;
		}
		
        return ret;
    }
	
	
	/**
	 * Matches only the exact Result value SessionError; data must be non-null.
	 */
	public static boolean isErrorSession(final DataBundle data) {
		final boolean ret;
		if(true == "SessionError".equals(data.getString("Result"))) {
			ret = true;
		} else {
			ret = false;
		}
		
        return ret;
    }
	

	/**
	 * A null dst returns at once. Otherwise dst is cleared first, so keys from an earlier response
	 * do not survive, and it stays empty if src does not build to an object.
	 */
	public static void parse(final String src, final DataBundle dst) {
		if(dst == null) {
			return;
		}
		
        dst.clear();

        final JSONObject json = buildJson(src);
        if(json != null) {
	        final String strResult = parseStringFromJson(json, "Result");
	        final String strRequested = parseStringFromJson(json, "Requested");
	
	        dst.putString("Result",strResult);
	        dst.putString("Requested",strRequested);
	
	        // An error result keeps only Result and Requested, and so does a Success with a
	        // Requested value not listed below.
	        if(true == "Success".equals(strResult)) {
		        if(true == "GetCamFeature".equals(strRequested)) {
		            parseFeature(parseJsonFromJson(json, "Data"),dst);
		        } else if(true == "GetMediaTotal".equals(strRequested)) {
		            parseMediaTotal(parseJsonFromJson(json, "Data"),dst);
		        } else if(true == "GetAvTransferStatus".equals(strRequested)) {
		            parseAvTransferStatus(parseJsonFromJson(json, "Data"),dst);
		        } else if(true == "GetCamStatus".equals(strRequested)) {
		            parseStatus(parseJsonFromJson(json, "Data"),dst);
		        } else if(true == "GetMediaInfo".equals(strRequested)) {
		            parseMediaInfo(parseJsonFromJson(json, "Data"),dst);
		        }
	        }
        }
        
        return;
    }
	

	/**
	 * Fills dst only for a Success GetMediaInfo response whose Data holds a MediaList array.
	 * Unlike parse, this does not clear entries first, and every entry up to count must be
	 * non-null.
	 */
	public static void getMediaInfoArray(final String src, final String type, final DataBundle[] dst) {
		if(dst == null) {
			return;
		}
		
		JSONArray array = null;

        final JSONObject json = buildJson(src);
        if(json != null) {
	        final String strResult = parseStringFromJson(json, "Result");
	        final String strRequested = parseStringFromJson(json, "Requested");
	
	        if((true == "Success".equals(strResult)) && (true == "GetMediaInfo".equals(strRequested))) {
	        	array = CommandParser.parseJsonArrayFromJson(CommandParser.parseJsonFromJson(json, "Data"), "MediaList");
	        }
        }

        // no media list in the response (error result or parse failure)
        if(array == null) {
        	return;
        }

		// Only as many entries as both sides hold: a dst of 10 and a list of 3 fill entries 0 to 2
		// and leave 3 to 9 as they were.
		int count = Math.min(dst.length, array.length());
        
        for(int loop = 0; loop < count; loop++){
        	try{
		        Object temp = array.get(loop);
		        
		        // Non-object elements are skipped, and their entry is left untouched.
		        if(temp instanceof JSONObject){
			        final JSONObject tempJson = (JSONObject)temp;
			        
		            dst[loop].putInt("IndexNum",tempJson.getInt("IndexNum"));
		            dst[loop].putString("DateTime",tempJson.getString("DateTime"));
		            dst[loop].putInt("Duration",tempJson.getInt("Duration"));
		            
		            // Stores the caller's type, not a value taken from the list.
		            dst[loop].putString("RequestType",type);
		        }
        		
        	} catch(JSONException e){
        		// A missing or mistyped field stops the whole loop; earlier entries stay filled,
        		// and this entry may be partly filled.
        		break;
        	}   
        }
        
		return;
    }

    
    /**
     * Copies the status fields present under Data; a JSONException such as a wrong type ends the
     * copy but keeps the keys already stored.
     */
    private static void parseStatus(final JSONObject json, final DataBundle dst){
    	if(json != null) {
    		try{
	    		if(json.has("CamMode")){
	    			dst.putString("CamMode",json.getString("CamMode"));
	    		}
	
	    		if(json.has("CamMotion")){
	    			dst.putString("CamMotion",json.getString("CamMotion"));
	    		}
	    		
	    		if(json.has("BatteryLevel")){
	    			dst.putInt("BatteryLevel",json.getInt("BatteryLevel"));
	    		}
	    		
	    		if(json.has("PowerType")){
	    			dst.putString("PowerType",json.getString("PowerType"));
	    		}
	    		
	    		if(json.has("BatteryLevel")){
	    			dst.putInt("BatteryLevel",json.getInt("BatteryLevel"));
	    		}
	    		
	    		if(json.has("MediaRemains")){
	    			dst.putString("MediaRemains",json.getString("MediaRemains"));
	    		}

	    	} catch(JSONException e) {
	    	}
    	}
    	
    	return;
    }
    
    
    /**
     * Same pattern for transfer status: ReadyStatus as a boolean, Path as a string, and the
     * progress numerator and denominator as ints.
     */
    private static void parseAvTransferStatus(final JSONObject json, final DataBundle dst){
    	if(json != null) {
    		try{
	    		if(json.has("ReadyStatus")){
	    			dst.putBool("ReadyStatus",json.getBoolean("ReadyStatus"));
	    		}
	    		
	    		if(json.has("Path")){
	    			dst.putString("Path",json.getString("Path"));
	    		}

	    		if(json.has("ProgressNumerator")){
	    			dst.putInt("ProgressNumerator",json.getInt("ProgressNumerator"));
	    		}

	    		if(json.has("ProgressDenominator")){
	    			dst.putInt("ProgressDenominator",json.getInt("ProgressDenominator"));
	    		}

	    	} catch(JSONException e) {
	    	}
    	}
    	
    	return;
    }
    
    
    /**
     * Copies RequestType and ResCount from Data; only getMediaInfoArray reads the per-item list.
     */
    private static void parseMediaInfo(final JSONObject json, final DataBundle dst){
    	if(json != null) {
    		try{
	    		if(json.has("RequestType")){
	    			dst.putString("RequestType",json.getString("RequestType"));
	    		}
	    		
	    		if(json.has("ResCount")){
	    			dst.putInt("ResCount",json.getInt("ResCount"));
	    		}
	
	    	} catch(JSONException e) {
	    	}
    	}
    	
    	return;
    }
    

    /**
     * Stores CamVer as an int and WiFiDirect as a boolean, each only when present.
     */
    private static void parseFeature(final JSONObject json, final DataBundle dst){
    	if(json != null) {
    		try{
	    		if(json.has("CamVer")){
	    			dst.putInt("CamVer",json.getInt("CamVer"));
	    		}
	    		
	    		if(json.has("WiFiDirect")){
	    			dst.putBool("WiFiDirect",json.getBoolean("WiFiDirect"));
	    		}
	
	    	} catch(JSONException e) {
	    	}
    	}
    	
    	return;
    }

    
    /**
     * Stores TotalCount as an int and LastDate as a string, each only when present.
     */
    private static void parseMediaTotal(final JSONObject json, final DataBundle dst){
    	if(json != null) {
    		try{
	    		if(json.has("TotalCount")){
	    			dst.putInt("TotalCount",json.getInt("TotalCount"));
	    		}
	
	    		if(json.has("LastDate")){
	    			dst.putString("LastDate",json.getString("LastDate"));
	    		}
	
	    	} catch(JSONException e) {
	    	}
    	}
    	
    	return;
    }

	
	/**
	 * Thin wrapper that reads the Requested field of an already built object.
	 */
	public static String parseRequested(JSONObject json) {
		return parseStringFromJson(json, "Requested");
	}

	
	public static String parseResult(JSONObject json) {
		return parseStringFromJson(json, "Result");
	}

}
