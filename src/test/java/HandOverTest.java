import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

/** An image handed over by another application (JSR-211, played by the stand-in) */
public class HandOverTest {

    @After
    public void noContentHandlerApi() {
        // System properties are global to the JVM; removing them keeps later tests from starting
        // as a hand-over.
        System.getProperties().remove("microedition.chapi.version");
        System.getProperties().remove("chapi.invoke.url");
    }

    @Test
    public void handedOverImageOpensInTheSettingsForm() throws Exception {
        String url = TestFiles.put("c:/given/photo.jpg", TestFiles.image("jpeg", 64, 48));
        ImageMorpher midlet = handOver(url);
        Form form = (Form) Phone.waitFor(midlet, ImageMorpher.getForm(midlet));
        // The type text ends in a newline.
        assertEquals("JPEG\n", ((StringItem) Phone.item(form, "Type: ")).getText());
        assertEquals("64", ((TextField) Phone.item(form, "Width: ")).getString());
        assertEquals("48", ((TextField) Phone.item(form, "Height: ")).getString());
    }

    @Test
    public void unreadableFileEndsOnTheErrorAlert() throws Exception {
        String url = TestFiles.put("c:/given/broken.jpg", "not a JPEG at all".getBytes("UTF-8"));
        ImageMorpher midlet = handOver(url);
        Alert alert = (Alert) Phone.waitFor(midlet, Alert.class);
        assertTrue(alert.getString(), alert.getString().indexOf("broken") != -1);
        // After OK the MIDlet goes back to its menu screen rather than closing.
        Phone.command(midlet, "OK");
        Phone.waitFor(midlet, ImageMorpher.getMenuScreen(midlet));

        // files of a type it doesn't know, handed over as ContentRequestListener hands a request
        String[] urls = { TestFiles.put("c:/given/notes.txt", "words".getBytes("UTF-8")),
            TestFiles.put("c:/given/notes", "words".getBytes("UTF-8")) };
        midlet.handleCommand(null, List.SELECT_COMMAND, urls);
        alert = (Alert) Phone.waitFor(midlet, Alert.class);
        // Both refused files are named, in the order given and separated by ", ".
        assertTrue(alert.getString(), alert.getString().endsWith("notes.txt, notes"));
    }

    private static ImageMorpher handOver(String url) throws Exception {
        // Set before the launch, so the MIDlet starts with the URL it is handed.
        System.setProperty("microedition.chapi.version", "1.0");
        System.setProperty("chapi.invoke.url", url);
        return Phone.launch(false);
    }
}
