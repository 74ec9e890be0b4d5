package cave.client.media;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Runs an applet as a standalone application, with this frame acting as both its stub and its
 * context.
 */
public final class AppletHost extends JFrame implements AppletContext, AppletStub
{

    /**
     * creates an applet deployer
     */
    public
    AppletHost(Applet applet, String title)
    {
        // set window properties
        setTitle(title);
        setResizable(false);

        // load applet
        this.applet = applet;

        // resize frame to fit applet
        applet.setStub(this);
        // The stub is set before init, which runs later in this constructor, so the applet's
        // requests for its document base reach this host.
        add(applet);
        pack();
        show();

        // read host property from manifest
        try
        {
            // A missing resource gives a null stream, so load throws, host stays null and the
            // applet still starts.
            InputStream input =
                    getClass().getResourceAsStream("/manifest");
            Properties prop = new Properties();
            prop.load(input);
            input.close();

            host = prop.getProperty("Host");
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }

        // start applet
        applet.init();
        applet.start();
        // isActive reports false until start has returned.
        active = true;

        setDefaultCloseOperation(EXIT_ON_CLOSE);
        // A JFrame gets only new-style window events, so closing is passed on to handleEvent.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent event)
            {
                handleEvent(new Event(AppletHost.this, Event.WINDOW_DESTROY, null));
            }
        });

        // set custom theme
        try
        {
            // The theme is installed after the applet's components exist; Swing components created
            // before this call keep the UI they were given.
            MetalLookAndFeel.
                    setCurrentTheme(new GameMetalTheme());
            UIManager.
                    setLookAndFeel(new MetalLookAndFeel());
        }
        catch (Exception error)
        {
            error.printStackTrace();
        }
    }

    /**
     * destroys everything when user exits applet
     */
    public final boolean handleEvent(Event event)
    {
        if (event.id == Event.WINDOW_DESTROY)
        {
            // Cleared first so isActive is false while stop and destroy run; stop comes before
            // destroy, as in the applet lifecycle.
            active = false;

            applet.stop();
            applet.destroy();

            System.exit(0);
        }

        return super.handleEvent(event);
    }

    /**
     * @return whether applet is still active
     */
    public final boolean isActive()
    {
        return active;
    }

    /**
     * @return applet document base url
     */
    public final URL getDocumentBase()
    {
        try
        {
            // A host that is not a valid URL yields null.
            return new URL(host);
        }
        catch (MalformedURLException error)
        {
            error.printStackTrace();
        }

        return null;
    }

    /**
     * @return applet code base url
     */
    public final URL getCodeBase()
    {
        return getDocumentBase();
    }

    /**
     * @return applet parameter
     */
    public final String getParameter(String string)
    {
        // do not use parameters in applications
        return null;
    }

    /**
     * @return applet context
     */
    public final AppletContext getAppletContext()
    {
        return this;
    }

    /**
     * resizes the window so that the applet gets the requested size
     */
    public final void appletResize(int width, int height)
    {
        // add the window insets to the applet size
        Insets insets = getInsets();
        // The requested size is for the applet alone, so the insets are added: 640x480 with insets
        // of 30 at the top and 8 elsewhere gives 656x518.
        setSize(width + insets.left + insets.right,
                height + insets.top + insets.bottom);
    }

    /**
     * @return audio clip at the specified url
     */
    public final AudioClip getAudioClip(URL url)
    {
        // audio clips are not supported
        return null;
    }

    /**
     * @return image at the specified url
     */
    public final Image getImage(URL url)
    {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    /**
     * @return iterator over applet stream keys
     */
    public final Iterator getStreamKeys()
    {
        // applet-to-applet streams are not supported
        return null;
    }

    /**
     * @param key the stream key
     * @return input stream associated with key
     */
    public final InputStream getStream(String key)
    {
        // applet-to-applet streams are not supported
        return null;
    }

    /**
     * @param key the stream key
     * @param stream the input stream
     */
    public final void setStream(String key, InputStream stream)
    {
        // applet-to-applet streams are not supported
    }

    /**
     * @param name applet name
     * @return the hosted applet
     */
    public final Applet getApplet(String name)
    {
        // The name is ignored; this host only ever holds the one applet.
        return applet;
    }

    /**
     * @return all applets in the context
     */
    public final Enumeration getApplets()
    {
        // applet enumeration is not supported
        return null;
    }

    /**
     * prints the url of the specified document
     * @param url document url
     */
    public final void showDocument(URL url)
    {
        System.out.println(url);
    }

    /**
     * prints the url of the specified document
     * @param a document url
     * @param b target frame
     */
    public final void showDocument(URL a, String b)
    {
        System.out.println(a);
    }

    /**
     * shows a status string
     */
    public final void showStatus(String string)
    {
        // do not show applet status
    }

    /**
     * a flag for whether the applet runner is running
     */
    private boolean active = false;

    /**
     * the document base url read from the manifest
     */
    private String host;

    /**
     * the applet being run by the AppletHost
     */
    private Applet applet;

}
