package cave.client.media;

import cave.asset.GzipAssetLoader;
import cave.client.Game;
import cave.client.MessageListener;
import cave.client.sprite.Pickup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Editor window listing asset entries as selectable images, with fields, lists and buttons whose
 * messages arrive at onMessage.
 */
public final class EditorFrame extends JFrame implements MessageListener, ChatWindow
{

    /**
     * the editor program
     */
    public
    EditorFrame(String title, Game parent)
    {
        super(title);
        game = parent;

        // The size overrides below return this fixed value, so pack gives the frame 285x610
        // whatever its content.
        layoutSize = new Dimension(285, 610);

        roomEntries = new Vector();
        storyEntries = new Vector();

        // With FlowLayout, components are placed in the order they are added and wrap at the frame
        // width. The BorderLayout.CENTER constraint below has no effect on placement.
        setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        getContentPane().setBackground(new Color(0x333333));
        pack();

        // add asset loader entries
        JPanel listPanel = new JPanel();
        listPanel.setSize(260, 10000);
        // The tall preferred height is what gives the scroll pane its scroll range. The entries
        // wrap within the 260 width.
        listPanel.setPreferredSize(new Dimension(260, 10300));

        JScrollPane listPane = new JScrollPane(listPanel,
                                               JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                                               JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Scrolls 16 pixels per arrow step.
        listPane.getVerticalScrollBar().setUnitIncrement(16);
        listPane.setSize(260, 200);
        listPane.setPreferredSize(new Dimension(260, 200));
        add(listPane, BorderLayout.CENTER);

        String storedImage;
        // Village keys run from "_1" to "_800". Keys that are absent, or whose value equals the
        // placeholder text, are not listed.
        for (int i = 1; i < 801; ++i)
        {
            storedImage = GzipAssetLoader.entries.getMap("village")
                    .getString(String.valueOf('_') + i);
            if (storedImage != null && !storedImage.equals(placeholderImage))
            {
                listPanel.add(new EntryPanel(this, game,
                                             "village",
                                             i, storedImage));
            }
        }

        // Dungeon keys run from "_1" to "_340" and are shifted by the offset, so dungeon 1 becomes
        // id 801 and dungeon 340 becomes id 1140.
        for (int i = 1; i < 341; ++i)
        {
            storedImage = GzipAssetLoader.entries.getMap("dungeon")
                    .getString("_" + i);
            if (storedImage != null && !storedImage.equals(placeholderImage))
            {
                listPanel.add(new EntryPanel(this, game,
                                             "dungeon",
                                             dungeonIdOffset + i, storedImage));
            }
        }

        // add original entries
        EntryPanel entryPanel;
        // The first fixed entry starts selected, so selectedEntry is never null once construction
        // has finished.
        entryPanel = new EntryPanel(this, game, "old", 6);
        entryPanel.setSelected(true);
        selectedEntry = entryPanel;
        add(entryPanel);

        add(new EntryPanel(this, game, "old", 7));
        add(new EntryPanel(this, game, "old", 49));
        add(new EntryPanel(this, game, "old", 0));
        add(new EntryPanel(this, game, "old", 824));
        add(new EntryPanel(this, game, "old", 854));
        add(new EntryPanel(this, game, "old", 877));
        add(new EntryPanel(this, game, "old", 1141));
        add(new EntryPanel(this, game, "old", 1141));
        add(new EntryPanel(this, game, "old", 1141));
        add(new EntryPanel(this, game, "old", 1141));
        add(new EntryPanel(this, game, "old", 1141));

        // add name field
        ChatPanel namePanel = new ChatPanel(this, 40, game);
        namePanel.appendText("name");
        add(namePanel);

        nameField = new ChatPanel(this, 80, game);
        nameField.activate(true);
        nameField.setEnabled(true);
        add(nameField);

        // add id or value field
        ChatPanel valuePanel = new ChatPanel(this, 40, game);
        valuePanel.appendText("value");
        add(valuePanel);

        valueField = new ChatPanel(this, 80, game);
        valueField.activate(true);
        valueField.setEnabled(true);
        add(valueField);

        ChatPanel labelPanel = new ChatPanel(this, 60, game);
        labelPanel.appendText("   room");
        add(labelPanel);

        labelPanel = new ChatPanel(this, 60, game);
        labelPanel.appendText("   story");
        add(labelPanel);

        // Each list is given the vector it later selects from in onMessage.
        roomList = new ChatPanel(this, 60, 5, game);
        roomList.setOptions(roomEntries);
        roomList.activate(true);
        add(roomList);

        storyList = new ChatPanel(this, 60, 5, game);
        storyList.setOptions(storyEntries);
        storyList.activate(true);
        add(storyList);

        // add action buttons
        ChatPanel buttonPanel;

        // onMessage acts only on texts that start with "ad", which among these buttons is just
        // "add".
        buttonPanel = new ChatPanel(this, 35, game);
        buttonPanel.setColor(0xFFDDDDDD);
        buttonPanel.appendText("remove");
        buttonPanel.setLocked();
        buttonPanel.setListener(this);
        add(buttonPanel);

        buttonPanel = new ChatPanel(this, 20, game);
        buttonPanel.setColor(0xFFDDDDDD);
        buttonPanel.appendText("add");
        buttonPanel.setLocked();
        buttonPanel.setListener(this);
        add(buttonPanel);

        buttonPanel = new ChatPanel(this, 30, game);
        buttonPanel.setColor(0xFFDDDDDD);
        buttonPanel.appendText("delete");
        buttonPanel.setLocked();
        buttonPanel.setListener(this);
        add(buttonPanel);

        buttonPanel = new ChatPanel(this, 10, game);
        buttonPanel.setColor(0xFFDDDDDD);
        buttonPanel.appendText("u");
        buttonPanel.setLocked();
        buttonPanel.setListener(this);
        add(buttonPanel);

        buttonPanel = new ChatPanel(this, 10, game);
        buttonPanel.setColor(0xFFDDDDDD);
        buttonPanel.appendText("d");
        buttonPanel.setLocked();
        buttonPanel.setListener(this);
        add(buttonPanel);

        // add search fields
        ChatPanel searchPanel = new ChatPanel(this, 40, game);
        searchPanel.appendText("name");
        add(searchPanel);

        searchField = new ChatPanel(this, 40, game);
        searchField.activate(true);
        searchField.setEnabled(true);
        add(searchField);

        buttonPanel = new ChatPanel(this, 35, game);
        buttonPanel.setColor(0xFFDDDDDD);
        buttonPanel.appendText("search");
        buttonPanel.setLocked();
        buttonPanel.setListener(this);
        add(buttonPanel);

        // resize frame to fit buttons
        pack();
        pack();
        // A JFrame gets no old-style key events, so keyDown could not pass keys on: the keys stay
        // with the game's window, where Space hides the palette again.
        setFocusableWindowState(false);
        show();
    }

    /**
     * adds a room to the room list
     */
    public final void addRoom(Pickup entry)
    {
        roomList.add(entry);
    }

    /**
     * adds an entry to the story list
     */
    private void addStory(Pickup entry)
    {
        storyList.add(entry);
    }

    /**
     * clears an editable room
     */
    public final void removeRoom(Pickup entry)
    {
        roomList.remove(entry);
    }

    /**
     * clears all currently selected rooms
     */
    public final void clearRooms()
    {
        roomList.reset();
    }

    /**
     * @return text of the name field, which is cleared afterwards
     */
    public final String getName()
    {
        // This overrides Component.getName, so every caller of getName on this frame also clears
        // the name field.
        String name = nameField.getText();
        nameField.reset();
        return name;
    }

    /**
     * parses a value from the edit frame, or 0 if it can't parse it
     * @return integer value of the value field or 0
     */
    public final int parseValue()
    {
        try
        {
            // The field is cleared only when parsing succeeds. Empty or non-numeric text stays in
            // place and gives 0, the same result as a typed "0".
            int value = Integer.parseInt(valueField.getText());
            valueField.reset();
            return value;
        }
        catch (NumberFormatException ignored)
        {
            return 0;
        }
    }

    /**
     * transmits all keypresses to the game class
     * @param event the detected keypress event
     * @param key the keyCode value of the key pressed
     * @return whether the keypress was handled
     */
    public final boolean keyDown(Event event, int key)
    {
        return game.keyDown(event, key);
    }

    /**
     * transmits all keyreleases to the game class
     * @param event the release event
     * @param key the keyCode value of the key pressed
     * @return whether the keypress was handled
     */
    public final boolean keyUp(Event event, int key)
    {
         return game.keyUp(event, key);
    }

    /**
     * deselects all input fields
     * @param event the mouse click event
     * @param x the x location of the click
     * @param y the y location of the click
     * @return whether the event was handled
     */
    public final boolean mouseDown(Event event, int x, int y)
    {
        // A click on the frame itself keeps no field selected.
        onClick(null);
        return true;
    }

    /**
     * clears active selections except the specified one
     * @param panel the panel to keep selected (or null to deselect all)
     */
    public final void onClick(ChatPanel panel)
    {
        // reset input fields
        if (nameField.isReady() && panel != nameField)
        {
            nameField.setReadOnly(false);
            nameField.repaint();
        }
        if (valueField.isReady() && panel != valueField)
        {
            valueField.setReadOnly(false);
            valueField.repaint();
        }
        if (searchField.isReady() && panel != searchField)
        {
            searchField.setReadOnly(false);
            searchField.repaint();
        }
    }

    /**
     * acts as a listener event, for when an entry panel is selected
     */
    public final void selectEntry(EntryPanel entry)
    {
        // deselect previous entry
        if (selectedEntry != null)
        {
            // The previous entry is deselected first so that only one entry shows as selected.
            // Selecting the same entry again leaves it selected, because setSelected(true) runs
            // last.
            selectedEntry.setSelected(false);
        }

        // set entry
        selectedEntry = entry;
        selectedEntry.setSelected(true);
    }

    /**
     * @return currently selected entry panel
     */
    public final EntryPanel getSelectedEntry()
    {
        return selectedEntry;
    }

    /**
     * performs actions as specified by buttons
     */
    public final void onMessage(String text)
    {
        if (text.startsWith("ad"))
        {
            // check selected rooms
            Vector selection = roomList.select(roomEntries);
            // With no rooms selected, nothing is sent and no list is reset.
            if (selection.isEmpty())
            {
                return;
            }
            try
            {
                // add rooms to the story
                Vector story = storyList.select(storyEntries);
                Pickup entry;

                // With an empty story list, each room is sent alone under its own uid. An
                // IOException stops the rooms that remain.
                if (storyList.isEmpty())
                {
                    // each room is sent on its own
                    storyList.reset();
                    for (Enumeration e = selection.elements(); e.hasMoreElements();)
                    {
                        entry = (Pickup) e.nextElement();
                        addStory(entry);
                        Vector single = new Vector();
                        single.addElement(entry);
                        game.getClient().sendItems(single, entry.getUid().intValue());
                    }
                    return;
                }

                if (!story.isEmpty())
                {
                    storyList.reset();
                    for (Enumeration e = selection.elements(); e.hasMoreElements();)
                    {
                        entry = (Pickup) e.nextElement();
                        addStory(entry);
                        // The whole story selection is sent once for each room. For rooms A and B
                        // with selection S, this gives addRooms(S, uid of A) followed by
                        // addRooms(S, uid of B).
                        game.getClient().sendItems(story, entry.getUid().intValue());
                    }
                }
            }
            catch (IOException error)
            {
                error.printStackTrace();
            }
        }
    }

    /**
     * handles window close events
     * @param event the window event
     * @return whether the event was handled
     */
    public final boolean handleEvent(Event event)
    {
        // notify the game when the window gets closed
        if (event.id == Event.WINDOW_DESTROY)
        {
            // The window is only reported to the game here; closing and disposal are left to the
            // superclass.
            game.refreshUi();
        }

        // events without a target are passed on as a press of F2
        if (event.target == null)
        {
            game.keyDown(event, Event.F2);
        }

        return super.handleEvent(event);
    }

    /**
     * @return size of editor frame
     */
    public final Dimension size()
    {
        return layoutSize;
    }

    /**
     * @return minimum size of editor frame
     */
    public final Dimension minimumSize()
    {
        return layoutSize;
    }

    /**
     * @return preferred size of editor frame
     */
    public final Dimension preferredSize()
    {
        return layoutSize;
    }

    /**
     * the game this editor works on
     */
    private Game game;

    /**
     * packed size of the layout
     */
    private Dimension layoutSize;

    /**
     * currently selected entry
     */
    private EntryPanel selectedEntry;

    private ChatPanel nameField;    // editable fields in editor
    private ChatPanel valueField;
    private ChatPanel searchField;
    private ChatPanel roomList;        // lists with multiple entries to select
    private ChatPanel storyList;
    private Vector roomEntries;        // internal entries of the room and story viewer
    private Vector storyEntries;

    /**
     * stored image of unused entries, which are not listed
     */
    private static String placeholderImage;
    /**
     * EntryPanel's fixed dungeon ids follow the same offset; for example, 824 shows dungeon sprite
     * 24.
     */
    public static int dungeonIdOffset = 800;

    static
    {
        // Compared as exact text, so a stored image that is encoded even slightly differently is
        // still listed.
        placeholderImage = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQC"
                + "AYAAAAf8/9hAAAAEklEQVR42mNgGAWjYBSMAggAAAQQAAGvRYgsA"
                + "AAAAElFTkSuQmCC";
    }

}
