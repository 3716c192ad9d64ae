/*
 * Registers the ImageMorpher's class as a content handler through the Content Handler API and
 * forwards incoming requests to it. The constructor looks up an existing handler server for that
 * class and registers one only when the lookup throws. Any server it obtains gets this object as
 * its listener. Each invocation's URL then reaches ImageMorpher.handleCommand as a list selection.
 */
import javax.microedition.content.ActionNameMap;
import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;
import javax.microedition.lcdui.List;

public final class ContentRequestListener implements RequestListener
{

    private ImageMorpher morpher;
    private static final String[] EDIT_ACTIONS;
    private static final String[] EDIT_LABELS;
    private ActionNameMap actionNameMap;
    private ActionNameMap actionNameMaps[];

    public ContentRequestListener(ImageMorpher imagemorpher)
    {
        // Pairs each action with the label at the same index, for locale "ru".
        actionNameMap = new ActionNameMap(ContentRequestListener.EDIT_ACTIONS, ContentRequestListener.EDIT_LABELS, "ru");
        actionNameMaps = (new ActionNameMap[] {
            actionNameMap
        });
        morpher = imagemorpher;
        Registry registry = Registry.getRegistry(imagemorpher.getClass().getName());
        ContentHandlerServer server = null;
        try
        {
            // getServer throws when the class is not registered yet, and that exception drives the
            // registration below.
            server = Registry.getServer(imagemorpher.getClass().getName());
        }
        catch(ContentHandlerException _ex)
        {
            try
            {
                server = registry.register(imagemorpher.getClass().getName(),ImageMorpher.formatMimeTypes,
                    ImageMorpher.formatExtensions, ContentRequestListener.EDIT_ACTIONS, actionNameMaps, null, ContentRequestListener.EDIT_LABELS);  // добалвение в список возможных активностей вызова и добавление их в реестр
            }
            catch(ClassNotFoundException classnotfoundexception)
            {
                classnotfoundexception.printStackTrace();
            }
            catch(ContentHandlerException contenthandlerexception)
            {
                contenthandlerexception.printStackTrace();
            }
        }
        // Stays null when registration failed after printing the stack trace, and then no requests
        // reach this listener.
        if (server != null) server.setListener(this);
    }

    public void invocationRequestNotify(ContentHandlerServer contenthandlerserver)
    {
        // Passing false makes getRequest return at once instead of waiting for a request.
        Invocation invocation = contenthandlerserver.getRequest(false);
        morpher.handleCommand(null, List.SELECT_COMMAND, new String[] {
            invocation.getURL()
        });
        contenthandlerserver.finish(invocation, 8);
    }

    static
    {
        EDIT_ACTIONS = (new String[] {
            "edit"
        });
        EDIT_LABELS = (new String[] {
            "Edit"
        });
    }
}
