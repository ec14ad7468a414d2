// Stand-in for the host platform's business exception: its message is shown to the user as an error.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
