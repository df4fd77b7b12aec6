/*
 * Collects shared action identifier strings and a fixed notification id in nested interfaces.
 * Interface fields are implicitly public, static and final, so none of these values can be
 * reassigned even without the final keyword.
 */
package com.dorvinix.wma;

public class Constants {
    public interface ACTION {
        public static String MAIN_ACTION = "com.dorvinix.wma.action.main";
        public static String START_ACTION = "com.dorvinix.wma.action.start";
        public static String STOP_ACTION = "com.dorvinix.wma.action.stop";
        public static String SEARCH_ACTION = "com.dorvinix.wma.action.search";
        public static String CONNECTION_DROPPED = "com.dorvinix.wma.action.conn_dropped";

        public static String STARTFOREGROUND_ACTION = "com.dorvinix.wma.action.startforeground";
        public static String STOPFOREGROUND_ACTION = "com.dorvinix.wma.action.stopforeground";
    }


    public interface NOTIFICATION_ID {
        public static int FOREGROUND_SERVICE = 1337;
    }
}
