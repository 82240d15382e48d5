/*
 * Collects the vocabulary of the tag web API: the CGI path, the key and command names used in
 * requests and replies, result codes, marker type ids and flag names, plus three small value
 * types. Marker pairs an integer id with names per language. MarkerTable is a list of markers that
 * keeps at most one marker per id when it is filled through add. EnableCommands holds the commands
 * the camera currently allows plus the putmk arguments it has disabled, and answers whether a
 * given command or putmk argument may be used. TagState receives one from TagCommandParser and
 * passes it to its listener.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import com.renvetro.cam_coach_v1.platform.data.DataBundle;

import java.util.ArrayList;

public interface TagWebApi {

    public static final String PATH_TAG = "/cgi-bin/vtag.cgi";
    public static final String COM = "com";
    public static final String LANG = "lang";
    public static final String PREF = "pref";
    public static final String PRIV = "priv";

    public static final int API_VERSION = 1;

    public static final String RET = "ret";
    public static final String GET_DOCUMENT = "getdoc";
    public static final String DATA = "data";
    public static final String PUT_MARKER = "putmk";
    public static final String REMOVE_PREVMARKER = "rmprmk";
    public static final String SET_TEAM = "setteam";
    public static final String STATE = "state";

    public static final String VER = "ver";
    public static final String REV = "rev";
    public static final String SPECS = "specs";
    public static final String GREF = "gref";
    public static final String COLOR = "color";
    public static final String PUTMK_ARGS = "commandsPutmkArgs";
    public static final String MARKER_INTERVAL_LIMIT = "marker-interval-limit";
    public static final String TEAMS = "teams";
    public static final String TEAM_NAME_DISP_LEN = "team-name-disp-len";
    public static final String DEFAULT_TEAMS_REF = "default-teams-ref";
    public static final String COMMANDS = "commands";
    public static final String GID = "gid";
    public static final String NAME = "name";
    public static final String GIDS = "gids";
    public static final String ARGS = "args";
    public static final String MARKERS = "markers";
    public static final String MARKER_TYPES = "marker-types";
    public static final String COMMANDS_VER = "commands-ver";
    public static final String DEFAULT_MARKER_TYPES_REF = "default-marker-types-ref";

    public static final String NPRMS = "nprms";
    public static final String NAMES = "names";
    public static final String TEXTS = "texts";
    public static final String VALS = "vals";
    public static final String TID = "tid";
    public static final String ID = "id";
    public static final String TREF = "tref";
    public static final String VIDEO_REC = "video-rec";
    public static final String DEV_PROTECT = "dev-protect";
    public static final String DEV_FULL = "dev-full";


    /**
     * Implementing classes such as TagState see "ok" under this simple name, while
     * WebApi.E_SUCCESS holds a different string; a class implementing both interfaces must qualify
     * the name.
     */
    public static final String E_SUCCESS = "ok";
    public static final String E_INTERR = "interr";

    /**
     * Implicitly static, as is every member type of an interface, so it is created without an
     * enclosing instance.
     */
    public static class Marker {
        private final int tid;
        /**
         * Names keyed by language string; put writes to this bundle and getName reads from it.
         */
        private final DataBundle texts;
        public Marker(final int tid) {
            this.tid = tid;
            texts = new DataBundle();
        }
        public void put(final String language, final String name) {
            this.texts.putString(language, name);
        }
        public int getId() {
            return tid;
        }
        public String getName(final String language) {
            return texts.getString(language);
        }
        @Override
        public String toString() {
            return this.getClass().getName()
                    + "[tid" + this.tid
                    + ",texts:" + this.texts
                    + "]";
        }
    }

    public static class MarkerTable extends ArrayList<Marker> {
        /**
         * Linear scan that returns the first marker whose id matches, or null when none does or
         * the table is empty.
         */
        public Marker getFromTid(final int tid) {
            Marker ret = null;
            for(Marker m : this) {
                if (m.getId() == tid) {
                    ret = m;
                    break;
                }
            }
            return ret;
        }
        @Override
        public boolean add(final Marker obj) {
            boolean ret = false;
            if (getFromTid(obj.getId()) == null) {
                ret = super.add(obj);
            }
            return ret;
        }
        @Override
        public String toString() {
            // Produces text such as "...MarkerTable[size2,m1,m2,]": there is no separator between
            // "size" and the count, and a comma follows every marker.
            final StringBuilder builder = new StringBuilder();
            builder.append(this.getClass().getName());
            builder.append('[');
            builder.append("size");
            builder.append(this.size());
            builder.append(",");
            for (Marker m : this) {
                builder.append(m);
                builder.append(",");
            }
            builder.append(']');
            return builder.toString();
        }
    }

    /**
     * TEAMIDS holds the same key string as GIDS, and SCORE the same as NPRMS, so either name
     * refers to the same field.
     */
    public static final String TEAMIDS = "gids";
    public static final String SCORE = "nprms";
    public static final String IS_GAME_STARTED = "isGameStarted";

    /**
     * Implicitly static because it is declared in an interface, so callers write new
     * TagWebApi.EnableCommands() with no outer object. Both lists keep duplicates.
     */
    public class EnableCommands {
        private final ArrayList<String> commands = new ArrayList<String>();
        private final ArrayList<Integer> disablePutmkArgs = new ArrayList<Integer>();

        public void addCommand(String command){
            commands.add(command);
        }

        public void addDisablePutmkArgs(int arg){
            disablePutmkArgs.add(arg);
        }

        /**
         * Both getters return the live lists, so changes made through them alter this object's
         * equals, isEnable and isEnablePutmk results.
         */
        public ArrayList<String> getCommands(){
            return commands;
        }

        public ArrayList<Integer> getDisablePutmk(){
            return disablePutmkArgs;
        }

        /**
         * Exact, case-sensitive match against the stored commands; a null argument gives false
         * instead of throwing.
         */
        public boolean isEnable(String command){
            boolean ret = false;
            if (command != null) {
                for (String com : commands){
                    if (command.equals(com)){
                        ret = true;
                        break;
                    }
                }
            }
            return ret;
        }

        /**
         * Works in two steps: a putmk command must be present, and then the argument must not be
         * in the disabled list. With commands ["putmk"] and disabled [3], arg 3 gives false and
         * arg 5 gives true; without "putmk", every arg gives false. A null entry in commands
         * throws here.
         */
        public boolean isEnablePutmk(int arg){
            boolean ret = false;
            boolean putmk = false;
            for(String command : commands){
                if(command.equals(TagWebApi.PUT_MARKER)){
                    putmk = true;
                    break;
                }
            }
            if(true == putmk){
                ret = true;
                for (int dis : disablePutmkArgs){
                    if(dis == arg){
                        ret = false;
                        break;
                    }
                }
            }
            return ret;
        }

        @Override
        public boolean equals(Object o) {
            boolean ret = true;
            if(this != o){
                if(!(o instanceof EnableCommands)){
                    ret = false;
                } else {
                    EnableCommands dst = (EnableCommands) o;
                    if(!(dst.commands.equals(this.commands)) || !(dst.disablePutmkArgs.equals(this.disablePutmkArgs))){
                        if((dst.commands.size() != this.commands.size()) || (dst.disablePutmkArgs.size() != this.disablePutmkArgs.size())){
                            ret = false;
                        } else {
                            // same sizes: equal when each holds every command and every disabled
                            // putmk arg of the other
                            ret = commands.containsAll(dst.commands) && dst.commands.containsAll(commands)
                                    && disablePutmkArgs.containsAll(dst.disablePutmkArgs)
                                    && dst.disablePutmkArgs.containsAll(disablePutmkArgs);
                        }
                    }
                }
            }
            return ret;
        }

        @Override
        public String toString(){
            StringBuilder builder = new StringBuilder();
            builder.append(getClass().getName());
            builder.append('[');
            for (String commands : commands) {
                builder.append(commands);
                builder.append(',');
            }
            builder.append(']');
            return builder.toString();
        }
    }

    public static final int INVALID_INTVALUE = -1;
    public static final int TID_CURRENT_SCORE = 20;
    public static final int TID_GAMEEND = 50;
    public static final int TID_SCORE = 70;
    public static final int TID_TO_BE_CHECKED = 96;
    public static final int TID_GAMESTART = 52;
    public static final int TID_GOOD = 60;
    public static final String IS_GAMESTART_ENABLED = "isGameStartEnabled";
    public static final String IS_GAMEEND_ENABLED = "isGameEndEnabled";
    public static final String IS_MARK_ENABLED = "isMarkEnabled";
    public static final String IS_UNDO_ENABLED = "isUndoEnabled";
    public static final String IS_SCORE_ENABLED = "isScoreEnabled";

}
