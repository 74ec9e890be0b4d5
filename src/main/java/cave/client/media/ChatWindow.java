/*
 * Chat panels report AWT events through handleEvent and their own clicks through onClick.
 */
package cave.client.media;

import java.awt.Event;

/**
 * The window that holds chat panels: it takes their close requests and hears which panel was
 * clicked.
 */
public interface ChatWindow
{
    boolean handleEvent(Event event);

    void onClick(ChatPanel panel);
}
