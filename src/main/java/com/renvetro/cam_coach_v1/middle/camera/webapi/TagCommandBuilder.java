/*
 * Builds the JSON command texts for the tag CGI endpoint by concatenating fixed fragments; the
 * private constructor leaves only static methods.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

public class TagCommandBuilder implements TagWebApi {
    
    private static final String CMD_STATE = "{\"ver\":1,\"com\":\"state\"}";
    private static final String CMD_GETDOC_USER_MARKER_TABLE = "{\"ver\":1,\"com\":\"getdoc\",\"args\":[\"MT_USER.JSN\"]}";
    private static final String CMD_PUTMK_GENERAL_1 = "{\"ver\":1,\"com\":\"putmk\",\"args\":[{\"tid\":";
    private static final String CMD_PUTMK_GENERAL_2 = "}]}";
    private static final String CMD_PUTMK_GENERAL_3 = ",\"tref\":\"MT_USER.JSN\"";
    private static final String CMD_SETMTYPE_CUSTOM_1 = "{\"ver\":1,\"com\":\"setmtype\",\"args\":[\"MT_USER.JSN\",{\"texts\":[{\"lang\":\"en\",\"name\":\"";
    private static final String CMD_SETMTYPE_CUSTOM_2 = "\"}]}]}";
    
    private TagCommandBuilder() {}
    
    public static String toStringPath() {
        return "/cgi-bin/vtag.cgi";
    }
    
    public static String toStringGetdocUserMarkerTable() {
        return CMD_GETDOC_USER_MARKER_TABLE;
    }
    
    /**
     * With args 3, the default form is {"ver":1,"com":"putmk","args":[{"tid":3}]}, and the other
     * form adds ,"tref":"MT_USER.JSN" after the tid. The extra 7 only sizes the builder, which
     * grows as needed for longer numbers.
     */
    public static String toStringPutmkGeneral(int args, boolean isDefault) {
        String ret;
        
        if (isDefault) {
            ret = new StringBuilder(CMD_PUTMK_GENERAL_1.length() + CMD_PUTMK_GENERAL_2.length() + 7)
                .append(CMD_PUTMK_GENERAL_1)
                .append(args)
                .append(CMD_PUTMK_GENERAL_2)
                .toString();
        } else {
            ret = new StringBuilder(CMD_PUTMK_GENERAL_1.length() + CMD_PUTMK_GENERAL_3.length() + CMD_PUTMK_GENERAL_2.length() + 7)
                .append(CMD_PUTMK_GENERAL_1)
                .append(args)
                .append(CMD_PUTMK_GENERAL_3)
                .append(CMD_PUTMK_GENERAL_2)
                .toString();
        }
        
        return ret;
    }
    
    /**
     * The name is placed between quotes exactly as given, so the caller passes text that is valid
     * inside a JSON string; for Goal the entry reads {"lang":"en","name":"Goal"}.
     */
    public static String toStringSetmtypeCustom(String name) {
        return CMD_SETMTYPE_CUSTOM_1 + name + CMD_SETMTYPE_CUSTOM_2;
    }
    
    public static String toStringState() {
        return CMD_STATE;
    }
    
}
