package app.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The chooser widgets: a click in the open chooser picks the entry under the pointer and tells the
 * combo box's listeners; a decimal field takes only numbers and reports those within its range.
 */
public class ChooserTest
{
	@Test
	public void clickPicksTheEntryUnderThePointer()
	{
		// two columns of 10 x 10 cells, 4 apart, under a labelled first entry 18 high
		BaseToken model = new BaseToken(2, 2, 10, 10, 4, 4, "Automatic", null) {
			public void paintCell(Graphics g, int index, int x, int y, int w, int h) {
			}
		};
		ChooserComboBox box = new ChooserComboBox();
		box.setChooserModel(model);
		List<String> heard = new ArrayList<String>();
		box.addActionListener(e -> heard.add(e.getActionCommand() + " " + box.getSelectedIndex()));

		release(model, 20, 36); // second column, second row: cell 3, code 4
		release(model, 50, 5); // the label row
		release(model, 16, 25); // the gap between two cells: nothing
		assertEquals(Arrays.asList("chooserChanged 4", "chooserChanged 0"), heard);

		// the open chooser's popup, as the combo box's UI hands it out, passes its clicks on too
		Component popup = (Component) box.getUI().getAccessibleChild(box, 0);
		popup.dispatchEvent(new MouseEvent(popup, MouseEvent.MOUSE_RELEASED, 0, 0, 20, 36, 1, false));
		assertEquals(Arrays.asList("chooserChanged 4", "chooserChanged 0", "chooserChanged 4"), heard);
	}

	private static void release(BaseToken model, int x, int y)
	{
		model.mouseReleased(new MouseEvent(model, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false));
	}

	@Test
	public void decimalFieldTakesNumbersWithinItsRange()
	{
		List<Double> values = new ArrayList<Double>();
		DecimalField field = new DecimalField(true, -5, 100) {
			public void onValue(double value) {
				values.add(value);
			}
		};
		field.setText("1x"); // refused
		field.setText("-3");
		field.setText("2.5"); // refused: no point in integer mode
		field.setText("250"); // taken, but out of range
		assertEquals("250", field.getText());
		assertEquals(Arrays.asList(-3.0), values);
	}
}
