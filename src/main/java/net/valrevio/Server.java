/*
 * Builds request URLs by appending paths to the mutable static root, which App may swap for a
 * backup root. Every root ends with "/", so the paths are added without a separator, and ids are
 * concatenated unencoded.
 */
package net.valrevio;

public class Server {
    public static final String firstRoot = "http://www.primary-host.example/";
    public static final String backupRoot1 = "http://www.backup-one.example/";
    public static final String backupRoot2 = "http://www.backup-two.example/";

    public static String root = firstRoot;
    public static String check(){
        return root + "check";
    }
    public static String version(){
        return root + "version";
    }
    public static String queryWithId(String id){
        return root + "get/pic?id=" + id;
    }
    public static String queryWithItemTypeAndId(String itemType, String itemId){
        return root + "get/pic?itemId=" + itemId + "&itemType=" + itemType;
    }
}
