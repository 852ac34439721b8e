// Stand-in for the platform's kd.bos.dataentity.resource.ResManager: the text in the code's own language.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    /**
     * resourceId and systemType are ignored here; the platform looks the text up by them.
     */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
