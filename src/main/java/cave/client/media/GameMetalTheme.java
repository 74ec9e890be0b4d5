/*
 * Supplies a fixed dark colour palette to Swing's Metal look and feel, which AppletHost installs
 * with MetalLookAndFeel.setCurrentTheme just before UIManager.setLookAndFeel. The three protected
 * primary getters and secondary1 each return their own field, secondary2 and secondary3 return the
 * shared darkColor and grayColor fields, and every public getter builds a new ColorUIResource from
 * one of those two. Nearly all of the interface therefore comes down to two greys, dark (40,40,40)
 * and light (140,140,140), with faint red, green and blue tints only where Metal reads the primary
 * colours.
 */
package cave.client.media;

/**
 * Extending DefaultMetalTheme means that anything not overridden here, such as the theme's fonts,
 * keeps the default theme's values.
 */
public final class GameMetalTheme extends javax.swing.plaf.metal.DefaultMetalTheme
{

    /**
     * gives the interface some colour
     */
    protected final javax.swing.plaf.ColorUIResource
            getPrimary1()
    {
        // Returns the stored field rather than a copy, so each call gives the same instance,
        // unlike the public getters below.
        return primary1Color;
    }

    protected final javax.swing.plaf.ColorUIResource
            getPrimary2()
    {
        // A greenish tint (20,40,20); like the other primaries, no channel goes above 40 out of
        // 255.
        return primary2Color;
    }

    protected final javax.swing.plaf.ColorUIResource
            getPrimary3()
    {
        // A bluish tint (20,20,40), the darkest-looking of the three primaries.
        return primary3Color;
    }

    /**
     * gives the interface some darkness
     */
    protected final javax.swing.plaf.ColorUIResource
            getSecondary1()
    {
        // Pure black (0,0,0), the only place secondary1Color is read.
        return secondary1Color;
    }

    protected final javax.swing.plaf.ColorUIResource
            getSecondary2()
    {
        // Returns the shared darkColor instance itself, which the public getters otherwise wrap in
        // new objects.
        return darkColor;
    }

    protected final javax.swing.plaf.ColorUIResource
            getSecondary3()
    {
        // The light grey (140,140,140) serves as the lightest secondary shade.
        return grayColor;
    }

    public final javax.swing.plaf.ColorUIResource
            getWindowTitleInactiveBackground()
    {
        // Builds a new ColorUIResource from darkColor's RGB on every call; active and inactive
        // titles share this background, so focus does not change the title bar's fill.
        return new javax.swing.plaf.ColorUIResource(darkColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getWindowTitleBackground()
    {
        return new javax.swing.plaf.ColorUIResource(darkColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getPrimaryControlHighlight()
    {
        return new javax.swing.plaf.ColorUIResource(darkColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getPrimaryControlDarkShadow()
    {
        return new javax.swing.plaf.ColorUIResource(darkColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getPrimaryControl()
    {
        // Primary controls get the light grey while ordinary controls at getControl stay dark,
        // which separates the two kinds of control.
        return new javax.swing.plaf.ColorUIResource(grayColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getControlHighlight()
    {
        return new javax.swing.plaf.ColorUIResource(darkColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getControlDarkShadow()
    {
        return new javax.swing.plaf.ColorUIResource(darkColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getControl()
    {
        return new javax.swing.plaf.ColorUIResource(darkColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getAcceleratorForeground()
    {
        return new javax.swing.plaf.ColorUIResource(grayColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getAcceleratorSelectedForeground()
    {
        return new javax.swing.plaf.ColorUIResource(darkColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getBlack()
    {
        // The theme's "black" is the dark grey and its "white" at getWhite is the light grey, so
        // the widest contrast anywhere in this palette is 140 − 40 = 100 levels per channel.
        return new javax.swing.plaf.ColorUIResource(darkColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getControlDisabled()
    {
        return new javax.swing.plaf.ColorUIResource(darkColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getControlInfo()
    {
        return new javax.swing.plaf.ColorUIResource(darkColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getControlShadow()
    {
        return new javax.swing.plaf.ColorUIResource(darkColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getControlTextColor()
    {
        return new javax.swing.plaf.ColorUIResource(grayColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getDesktopColor()
    {
        return new javax.swing.plaf.ColorUIResource(grayColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getFocusColor()
    {
        return new javax.swing.plaf.ColorUIResource(grayColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getHighlightedTextColor()
    {
        return new javax.swing.plaf.ColorUIResource(grayColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getInactiveControlTextColor()
    {
        return new javax.swing.plaf.ColorUIResource(grayColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getInactiveSystemTextColor()
    {
        return new javax.swing.plaf.ColorUIResource(grayColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getMenuBackground()
    {
        return new javax.swing.plaf.ColorUIResource(darkColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getMenuDisabledForeground()
    {
        return new javax.swing.plaf.ColorUIResource(grayColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getMenuForeground()
    {
        return new javax.swing.plaf.ColorUIResource(grayColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getMenuSelectedBackground()
    {
        // Selected menu items swap the usual pair: a light background here with dark text from
        // getMenuSelectedForeground.
        return new javax.swing.plaf.ColorUIResource(grayColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getMenuSelectedForeground()
    {
        return new javax.swing.plaf.ColorUIResource(darkColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getPrimaryControlInfo()
    {
        return new javax.swing.plaf.ColorUIResource(darkColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getPrimaryControlShadow()
    {
        return new javax.swing.plaf.ColorUIResource(darkColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getSeparatorBackground()
    {
        return new javax.swing.plaf.ColorUIResource(darkColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getSeparatorForeground()
    {
        return new javax.swing.plaf.ColorUIResource(grayColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getSystemTextColor()
    {
        return new javax.swing.plaf.ColorUIResource(grayColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getTextHighlightColor()
    {
        return new javax.swing.plaf.ColorUIResource(grayColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getUserTextColor()
    {
        return new javax.swing.plaf.ColorUIResource(grayColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getWhite()
    {
        return new javax.swing.plaf.ColorUIResource(grayColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getWindowBackground()
    {
        return new javax.swing.plaf.ColorUIResource(darkColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getWindowTitleForeground()
    {
        // Title text is light grey whether or not the window is active, matching the unchanging
        // dark title background.
        return new javax.swing.plaf.ColorUIResource(grayColor);
    }

    public final javax.swing.plaf.ColorUIResource
            getWindowTitleInactiveForeground()
    {
        return new javax.swing.plaf.ColorUIResource(grayColor);
    }

    /**
     * initializes gray, dark gray and primary colours
     */
    public
    GameMetalTheme() {}

    /**
     * primary theme colours
     */
    private final javax.swing.plaf.ColorUIResource primary1Color =
            new javax.swing.plaf.ColorUIResource(40, 20, 20);
    /**
     * All colour fields are final instance fields, set before the empty constructor body runs, so
     * every getter sees them filled in.
     */
    private final javax.swing.plaf.ColorUIResource primary2Color =
            new javax.swing.plaf.ColorUIResource(20, 40, 20);
    private final javax.swing.plaf.ColorUIResource primary3Color =
            new javax.swing.plaf.ColorUIResource(20, 20, 40);

    /**
     * secondary theme colours
     */
    private final javax.swing.plaf.ColorUIResource secondary1Color =
            new javax.swing.plaf.ColorUIResource(0, 0, 0);
    /**
     * grayColor and darkColor are the two values that nearly all getters draw on; changing either
     * one recolours most of the interface at once.
     */
    private final javax.swing.plaf.ColorUIResource grayColor =
            new javax.swing.plaf.ColorUIResource(140, 140, 140);
    /**
     * Also returned directly by getSecondary2, so this one field is the dark shade Metal reads
     * both through the secondary colours and through the public getters.
     */
    private final javax.swing.plaf.ColorUIResource darkColor =
            new javax.swing.plaf.ColorUIResource(40, 40, 40);

}
