/**
 * Holds process-wide values in static fields, which start as null, zero or false until assigned.
 */
public final class Config {
   static String textA;
   static String featureFlag;
   static String featureText;
   static String textD;
   public static String url;
   public static String version;
   static int count;
   static String name;
   static boolean enabled;
   static int level;
}
