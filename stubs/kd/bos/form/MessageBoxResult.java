// Stand-in for the host platform's confirm answers.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
