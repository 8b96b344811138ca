/*
 * Checked exception that records which activation mode failed, readable through getMode, with
 * constructors for no detail, a wrapped cause or a message.
 */
package it.miverix.utils;

public class ApnUtilsException extends Exception {
    private static final long serialVersionUID = 1L;
    
    int mode;

    public ApnUtilsException(int mode) {
        super();
        this.mode = mode;
    }
    
    public int getMode() {
        return mode;
    }
    
    public ApnUtilsException(int mode,Exception e) {
        super(e);
        this.mode = mode;
    }

    public ApnUtilsException(int mode,String message) {
        super(message);
        this.mode = mode;
    }
    
}
