// Stand-in for the host platform's log factory: writes to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        return (message, error) -> System.err.println(owner.getSimpleName() + ": " + message + ": " + error);
    }
}
