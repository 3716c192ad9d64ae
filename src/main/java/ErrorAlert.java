import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Error message that shows all relevant information
 */
public final class ErrorAlert extends Alert {
    public ErrorAlert() {
        super("Error", "During the program error", null, AlertType.ERROR);
    }

    /**
     * Sets the error to the screen
     * @param ex exception that represents the error
     */
    public final void showError(Exception ex) {
        // Replaces the text with the fixed prefix followed by the exception's toString, which
        // includes its class name.
        setString("During the program error\n" + ex.toString());
    }
}
