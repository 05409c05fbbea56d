package com.mirafen.designer;

import java.awt.event.KeyEvent;

/**
 * The menu labels and shortcut key codes of the designer's menu bar, read in creation order. Their
 * texts and codes are hidden in this program: every label is blank and no shortcut has a key.
 */
class MenuLabels
{
    /**
     * There is nothing to prepare. The next methods keep no position between calls.
     */
    void initLabels()
    {
    }

    void initKeyCodes()
    {
    }

    String nextLabel()
    {
        return "";
    }

    int nextKeyCode()
    {
        // Every call gives VK_UNDEFINED, so no item gets a shortcut from here.
        return KeyEvent.VK_UNDEFINED;
    }
}
