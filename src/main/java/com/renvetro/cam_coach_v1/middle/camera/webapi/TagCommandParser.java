/*
 * Reads the JSON replies of the tag endpoint into EnableCommands and MarkerTable values, and
 * answers whether a reply succeeded. Both structured parsers first require "ret" to equal "ok",
 * then a "vals" array with exactly one object, and then read an inner array from it. Any missing
 * step yields null rather than an empty result. The JSON helpers come from JsonParser.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagCommandParser extends JsonParser implements TagWebApi {
    
    private static final String TAG = "C3Z TagCommandParser";
    private static final boolean D = false;
    
    protected TagCommandParser() {
    }
    
    /**
     * True only when the body parses as JSON and its "ret" value is the string "ok"; unparsable
     * text counts as failure.
     */
    public static boolean isSuccess(String contentString) {
        boolean ret = false;
        
        final JSONObject json = buildJson(contentString);
        if (json != null) {
            final String result = parseStringFromJson(json, "ret");
            if (true == "ok".equals(result)) {
                ret = true;
            }
        }
        return ret;
    }
    
    /**
     * Example:
     * {"ret":"ok","vals":[{"commands":[{"com":"state"},{"com":"putmk","args":[2,-1,5]}]}]} gives
     * the commands state and putmk, with disabled putmk arguments 2 and 5; the -1 is skipped. An
     * empty commands array gives an empty result, not null.
     */
    public static EnableCommands parseEnableCommands(String contentString) {
        EnableCommands ret = null;
        
        final JSONObject jsonBase = buildJson(contentString);
        if (jsonBase != null) {
            JSONArray vals = null;
            if (true == "ok".equals(parseStringFromJson(jsonBase, "ret"))) {
                vals = parseJsonArrayFromJson(jsonBase, "vals");
            }
            
            JSONObject valsElement = null;
            // A vals array with zero or several elements is treated like a failed reply.
            if ((vals != null) && (1 == vals.length())) {
                valsElement = getJsonFromJsonArray(vals, 0);
            }
            
            JSONArray jsonArrayCommands = null;
            if (valsElement != null) {
                jsonArrayCommands = parseJsonArrayFromJson(valsElement, "commands");
            }
            
            JSONArray jsonArrayPutmkArgs = null;
            if (jsonArrayCommands != null) {
                ret = new EnableCommands();
                final int size = jsonArrayCommands.length();
                String commandName = null;
                JSONObject jsonCommand;
                for (int i = 0; i < size; i++) {
                    commandName = null;
                    // Entries for which no object or "com" string is obtained are skipped without
                    // ending the loop.
                    jsonCommand = getJsonFromJsonArray(jsonArrayCommands, i);
                    if (jsonCommand != null) {
                        commandName = parseStringFromJson(jsonCommand, "com");
                    }
                    if (commandName != null) {
                        ret.addCommand(commandName);
                        if (commandName.equals("putmk")) {
                            // If several putmk entries exist, the args of the last one are kept.
                            jsonArrayPutmkArgs = parseJsonArrayFromJson(jsonCommand, "args");
                        }
                    }
                }
            }
            
            if (jsonArrayPutmkArgs != null) {
                final int size = jsonArrayPutmkArgs.length();
                int trefNo;
                for (int i = 0; i < size; i++) {
                    trefNo = getIntFromJsonArray(jsonArrayPutmkArgs, i, -1);
                    if (trefNo >= 0) {
                        ret.addDisablePutmkArgs(trefNo);
                    }
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Uses the same envelope as parseEnableCommands, with "marker-types" as the inner array. Each
     * entry that yields a Marker is added in array order, and entries without a numeric tid are
     * dropped.
     */
    public static MarkerTable parseMarkerTable(String contentString) {
        MarkerTable ret = null;
        
        final JSONObject jsonBase = buildJson(contentString);
        if (jsonBase != null) {
            JSONArray vals = null;
            if (true == "ok".equals(parseStringFromJson(jsonBase, "ret"))) {
                vals = parseJsonArrayFromJson(jsonBase, "vals");
            }
            
            JSONObject valsElement = null;
            if ((vals != null) && (1 == vals.length())) {
                valsElement = getJsonFromJsonArray(vals, 0);
            }
            
            JSONArray jsonArrayMarkerTypes = null;
            if (valsElement != null) {
                jsonArrayMarkerTypes = parseJsonArrayFromJson(valsElement, "marker-types");
            }
            
            if (jsonArrayMarkerTypes != null) {
                ret = new MarkerTable();
                final int size = jsonArrayMarkerTypes.length();
                Marker marker = null;
                JSONObject jsonMarker;
                for (int i = 0; i < size; i++) {
                    marker = null;
                    jsonMarker = getJsonFromJsonArray(jsonArrayMarkerTypes, i);
                    if (jsonMarker != null) {
                        marker = parseMarkerFromJson(jsonMarker);
                    }
                    if (marker != null) {
                        ret.add(marker);
                    }
                }
            }
        }
        
        return ret;
    }
    
    private static Marker parseMarkerFromJson(JSONObject jsonMarkerTypes) {
        Marker ret = null;
        
        try {
            // getInt throws JSONException when tid is missing or cannot be read as an int, which
            // leaves ret null so the entry is skipped.
            final int tid = jsonMarkerTypes.getInt("tid");
            ret = new Marker(tid);
        } catch (final JSONException e) {
        }
        
        if (ret != null) {
            final JSONArray texts = parseJsonArrayFromJson(jsonMarkerTypes, "texts");
            if (texts != null) {
                final int size = texts.length();
                JSONObject text;
                String lang;
                String name;
                for (int i = 0; i < size; i++) {
                    text = getJsonFromJsonArray(texts, i);
                    if (text != null) {
                        lang = parseStringFromJson(text, "lang");
                        name = parseStringFromJson(text, "name");
                        // A text entry needs both lang and name; a marker with no usable texts is
                        // still returned, carrying only its tid.
                        if ((lang != null) && (name != null)) {
                            ret.put(lang, name);
                        }
                    }
                }
            }
        }
        
        return ret;
    }
    
}
