// Stand-in for the host platform's resource manager: returns the given text, formatted with the arguments when there are any.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String id, String bundle, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
