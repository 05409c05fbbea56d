/*
 * Declares a deletable, resettable container whose content is set from a token and whose selection
 * is read back as one.
 */
package app.render;

import com.mirafen.util.StyleUnits;

public interface Container2 extends Resettable, com.mirafen.util.Deletable {
    void delete() throws ShapeException, com.mirafen.util.OperationException, StyleUnits;

    Token getSelection();

    void setContent(Token token) throws com.mirafen.util.OperationException;
}
