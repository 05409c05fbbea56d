/*
 * A listener whose modified method receives each CellModifyEvent.
 */
package com.mirafen;

import java.util.EventListener;

public interface CellModifyListener extends EventListener {

    public void modified(CellModifyEvent e);
}
