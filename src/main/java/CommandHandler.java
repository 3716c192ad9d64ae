/*
 * Contract for handling a screen command with string parameters, and for dismissing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public interface CommandHandler {
    public void handleCommand(Displayable scr, Command cmd, String[] params);

    public void dismiss();
}
