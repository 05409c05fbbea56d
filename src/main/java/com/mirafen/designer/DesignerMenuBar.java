/*
 * Builds the designer's Swing menu bar (File, Edit, View, Tools, Insert, Help and Window menus)
 * from one MenuLabels object. Each menu, item and check item takes the next label from that
 * object, and each shortcut takes the next key code, so the order of the create and shortcut calls
 * in the constructor is what ties each text and key to its entry. Every entry reports to the
 * designer component, which is cast to ActionListener. The isApplication flag only changes which
 * File entries are attached and which of them get shortcuts; the number of labels and key codes
 * taken stays the same either way.
 */
package com.mirafen.designer;

import java.awt.Component;
import java.awt.Event;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * The application's menubar. It stores all the menus like File, Edit, etc.
 *
 */


class DesignerMenuBar extends JMenuBar
{
    /**
     * Source of the label and key-code sequences, read in strict call order by the create methods
     * and shortcut(); inserting or moving one create call shifts the text of every later entry.
     */
    MenuLabels labels;

    // File menu
    JMenu fileMenu;
    /**
     * The File entries are all created whatever isApplication is, but only the ones for the
     * current mode are added to fileMenu.
     */
    JMenuItem newItem, openItem, saveItem, saveAsItem, closeItem, recentItem1,
            recentItem2, printItem, exportPdfItem, exportHtmlItem, exitItem,
            preferencesItem;
    JMenu exportMenu;

    // Edit menu
    JMenu editMenu;
    JMenuItem undoItem, redoItem, cutItem, copyItem, deleteItem, findItem, ungroupItem, lockItem,
            unlockItem;
    JCheckBoxMenuItem pasteCheckItem, selectAllCheckItem;

    // align sub menu
    JMenu alignMenu;
    JMenuItem alignLeftItem, alignRightItem;
    
    // select sub menu.
    JMenu selectMenu;
    JMenuItem selectRowItem, selectColumnItem, selectCellItem;
    
    // sort
    JMenuItem sortItem, groupItem;

    // View menu
    JMenu viewMenu;
    JCheckBoxMenuItem gridCheckItem, rulerCheckItem;

    // zoom submenu
    JMenu zoomMenu;
    JCheckBoxMenuItem zoomInItem, zoomOutItem, zoomFitItem;

    // Tools menu
    JMenu toolsMenu;
    JMenuItem toolboxItem, optionsItem, macroItem, scriptItem, pluginItem,
            updateItem;

    // Insert menu
    JMenu insertMenu, imageMenu, shapeMenu, formatMenu;
    JMenuItem tableItem, imageFileItem, clipArtItem, scannerItem, webImageItem,
            lineItem, rectangleItem, ellipseItem, polygonItem, textShapeItem,
            fontItem, chartItem, footerItem, dateItem, timeItem,
            pageNumberItem;
    JCheckBoxMenuItem italicCheckItem, headerCheckItem;

    // Help menu
    JMenu helpMenu;
    JMenuItem helpTopicItem, aboutItem;

    // Windows menu
    JMenu windowMenu;
    JMenuItem windowListItem, windowCascadeItem;

    /**
     * Taken from the designer argument; the constructor throws ClassCastException if that
     * component does not implement both listener interfaces.
     */
    ActionListener actionListener;
    ItemListener itemListener;

    /**
     * The constructor takes 89 labels in total (menus, items and check items, hidden ones
     * included) and 13 key codes.
     */
    DesignerMenuBar(MenuLabels labels, Component designer, boolean isApplication)
    {
        this.labels = labels;
        actionListener = (ActionListener) designer;
        itemListener = (ItemListener) designer;

        // Both sequences are prepared here, before the first createMenu or shortcut call draws
        // from them.
        labels.initLabels();
        labels.initKeyCodes();

        // File menu *****************************
        fileMenu = createMenu();
        fileMenu.add(newItem = createItem());

        // All six of these items are created before the branch, so labels 3 to 8 always go to
        // open, save, saveAs, close, recent1 and recent2 in that order, whichever group is shown.
        openItem = createItem();
        saveItem = createItem();
        saveAsItem = createItem();
        closeItem = createItem();
        recentItem1 = createItem();
        recentItem2 = createItem();

        // In non-application mode the recent items are shown instead of the four file-handling
        // items. Those four still exist, hold labels and keep their listener, but they are not in
        // the menu.
        if (isApplication == false)
        {
            fileMenu.add(recentItem1);
            fileMenu.add(recentItem2);
        }
        else
        {
            fileMenu.add(openItem);
            fileMenu.add(saveItem);
            fileMenu.add(saveAsItem);
            fileMenu.add(closeItem);
        }

        fileMenu.addSeparator();
        fileMenu.add(printItem = createItem());

        // A JMenu added to another menu becomes a cascading submenu. Its own label is taken before
        // the labels of its items.
        fileMenu.add(exportMenu = createMenu());
        exportMenu.add(exportPdfItem = createItem());
        exportMenu.add(exportHtmlItem = createItem());
        fileMenu.add(exitItem = createItem());
        fileMenu.addSeparator();
        fileMenu.add(preferencesItem = createItem());
        add(fileMenu);

        // Edit menu *************************
        editMenu = createMenu();
        editMenu.add(undoItem = createItem());
        editMenu.add(redoItem = createItem());
        editMenu.add(cutItem = createItem());
        editMenu.add(copyItem = createItem());
        // Paste and Select All are check items, so choosing them toggles a check mark as well as
        // firing the action.
        editMenu.add(pasteCheckItem = createCheckItem());
        editMenu.addSeparator();
        editMenu.add(selectAllCheckItem = createCheckItem());
        editMenu.add(deleteItem = createItem());
        editMenu.addSeparator();
        editMenu.add(findItem = createItem());
        
        editMenu.add(alignMenu = createMenu());
        alignMenu.add(alignLeftItem = createItem());
        alignMenu.add(alignRightItem = createItem());
        
        editMenu.add(selectMenu = createMenu());
        selectMenu.add(selectRowItem = createItem());
        selectMenu.add(selectColumnItem = createItem());
        selectMenu.add(selectCellItem = createItem());
        
        editMenu.add(sortItem = createItem());
        editMenu.add(groupItem = createItem());
        editMenu.addSeparator();
        editMenu.add(ungroupItem = createItem());
        editMenu.add(lockItem = createItem());
        editMenu.add(unlockItem = createItem());
        add(editMenu);

        // View menu *************************
        viewMenu = createMenu();

        // The zoom entries are check items. Nothing here groups them, so more than one can be
        // checked at the same time.
        viewMenu.add(zoomMenu = createMenu());
        zoomMenu.add(zoomInItem = createCheckItem());
        zoomMenu.add(zoomOutItem = createCheckItem());
        zoomMenu.add(zoomFitItem = createCheckItem());
        viewMenu.add(gridCheckItem = createCheckItem());
        viewMenu.add(rulerCheckItem = createCheckItem());
        add(viewMenu);

        // Tools menu *************************
        toolsMenu = createMenu();
        toolsMenu.add(toolboxItem = createItem());
        toolsMenu.add(optionsItem = createItem());
        toolsMenu.add(macroItem = createItem());
        toolsMenu.add(scriptItem = createItem());
        toolsMenu.addSeparator();
        toolsMenu.add(pluginItem = createItem());
        toolsMenu.add(updateItem = createItem());

        // these entries are not shown, but still consume their labels
        createMenu();
        createItem();
        createItem();
        createItem();
        createItem();
        createItem();

        // Together with the menu and five items above, these four menus and the two items below
        // take labels 50 to 61. Without them the Insert menu would start at label 50 rather than
        // 62.
        createMenu();
        createMenu();
        createMenu();
        createMenu();

        createItem();
        createItem();
        // The Tools menu is added to the bar only now, after the hidden entries. Its place on the
        // bar still comes after View and before Insert, because bar order follows the add calls.
        add(toolsMenu);

        // Insert menu *************************
        insertMenu = createMenu();
        insertMenu.add(tableItem = createItem());
        insertMenu.add(imageMenu = createMenu());
        imageMenu.add(imageFileItem = createItem());
        imageMenu.add(clipArtItem = createItem());
        imageMenu.add(scannerItem = createItem());
        imageMenu.add(webImageItem = createItem());
        insertMenu.add(shapeMenu = createMenu());
        shapeMenu.add(lineItem = createItem());
        shapeMenu.add(rectangleItem = createItem());
        shapeMenu.add(ellipseItem = createItem());
        shapeMenu.add(polygonItem = createItem());
        shapeMenu.add(textShapeItem = createItem());
        insertMenu.add(formatMenu = createMenu());
        formatMenu.add(fontItem = createItem());
        formatMenu.add(italicCheckItem = createCheckItem());
        insertMenu.addSeparator();
        insertMenu.add(chartItem = createItem());
        insertMenu.add(headerCheckItem = createCheckItem());
        insertMenu.add(footerItem = createItem());
        insertMenu.addSeparator();
        insertMenu.add(dateItem = createItem());
        insertMenu.add(timeItem = createItem());
        insertMenu.add(pageNumberItem = createItem());
        add(insertMenu);

        // Help menu *************************
        helpMenu = createMenu();
        helpMenu.add(aboutItem = createItem());
        helpMenu.add(helpTopicItem = createItem());
        add(helpMenu);

        // Window menu *************************
        windowMenu = createMenu();
        // this entry is not shown, but still consumes its label
        createItem();
        // With the hidden item taking label 88, the window list gets label 89, the last one.
        windowMenu.add(windowListItem = createItem());
        add(windowMenu);

        // shortcuts
        newItem.setAccelerator(shortcut());

        // Each branch takes exactly two key codes, so later shortcuts stay aligned. In application
        // mode open gets the 2nd code and saveAs the 3rd; otherwise recent1 and recent2 get those
        // same codes.
        if (isApplication == true)
        {
            openItem.setAccelerator(shortcut());
            saveAsItem.setAccelerator(shortcut());
        }
        else
        {
            recentItem1.setAccelerator(shortcut());
            recentItem2.setAccelerator(shortcut());
        }

        // The exit item's shortcut is the 4th key code in both modes.
        exitItem.setAccelerator(shortcut());
        undoItem.setAccelerator(shortcut());
        redoItem.setAccelerator(shortcut());
        cutItem.setAccelerator(shortcut());

        // The last six shortcuts (align left through table) use key codes 8 to 13.
        alignLeftItem.setAccelerator(shortcut());
        alignRightItem.setAccelerator(shortcut());
        ungroupItem.setAccelerator(shortcut());
        lockItem.setAccelerator(shortcut());
        unlockItem.setAccelerator(shortcut());
        tableItem.setAccelerator(shortcut());
    }

    /**
     * Creates a menu with the next label and attaches the shared action listener. Submenus made
     * here are used as entries inside other menus.
     */
    private final JMenu createMenu()
    {
        JMenu menu = new JMenu(labels.nextLabel());
        menu.addActionListener(actionListener);
        return menu;
    }

    private final JMenuItem createItem()
    {
        JMenuItem item = new JMenuItem(labels.nextLabel());
        item.addActionListener(actionListener);
        return item;
    }

    /**
     * Built like createItem, but it creates a checkbox entry whose selected state flips each time
     * it is chosen.
     */
    private final JCheckBoxMenuItem createCheckItem()
    {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(labels.nextLabel());
        item.addActionListener(actionListener);
        return item;
    }

    /**
     * Each call takes the next key code and combines it with the Ctrl modifier. For example, if
     * the 1st code were the key for N, the New item would get Ctrl+N.
     */
    private final KeyStroke shortcut()
    {
        return KeyStroke.getKeyStroke(labels.nextKeyCode(),
                Event.CTRL_MASK);
    }
}
