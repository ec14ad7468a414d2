// Stand-in for the host platform's request context: the user and org that whoever starts the host sets.
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext(0L, "", 0L);

    private final long userId;
    private final String userName;
    private final long orgId;

    public RequestContext(long userId, String userName, long orgId) {
        this.userId = userId;
        this.userName = userName;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }
}
