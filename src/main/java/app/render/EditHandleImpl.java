/*
 * Wraps one CellContent and brackets each operation on it with beginUpdate and endUpdate on that
 * content's transactions. delete refuses content whose canDelete is false with
 * ERROR_NOT_SUPPORTED. getSelection and setContent go through the transactions' factory to read
 * the content's storage as a Token, or to rebind the storage from one.
 */
package app.render;

public class EditHandleImpl implements Container2 {
    private final CellContent delete;

    public void delete() throws ShapeException, com.mirafen.util.OperationException, com.mirafen.util.StyleUnits {
        this.beginUpdate();
        // The finally ends the update even when the delete is refused or fails, keeping begin and
        // end calls paired.
        try {
            if (!delete.canDelete()) {
                throw new ShapeException(ShapeException.ERROR_NOT_SUPPORTED);
            } else {
                delete.delete();
            }
        } finally {
            this.endUpdate();
        }
    }

    public void beginUpdate() {
        this.delete.transactions.beginUpdate();
    }

    public Token getSelection() {
        this.beginUpdate();
        ObjectFactory editManager = this.delete.transactions.getFactory();
        Token selection = editManager.getHandle(CellContent.storageOf(this.delete));
        this.endUpdate();
        return selection;
    }

    public void endUpdate() {
        this.delete.transactions.endUpdate();
    }

    public void setContent(Token selection) throws com.mirafen.util.OperationException {
        this.beginUpdate();
        ObjectFactory editManager = this.delete.transactions.getFactory();
        CellStorage storage = editManager.bindHandle(CellContent.storageOf(this.delete), selection);
        this.delete.setStorage(storage);
        this.endUpdate();
    }

    public EditHandleImpl(CellContent delete) {
        this.delete = delete;
    }
}
