package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mirafen.util.TrialSwitch;

/**
 * Sorting a range (View.sort3): the rows move whole, ordered by the first key and then the second,
 * numbers before text and empty keys last.
 */
public class RangeSortTest
{
	/**
	 * Switched off for the whole class, and back on once after its tests.
	 */
	@BeforeAll
	static void trialOff()
	{
		TrialSwitch.off();
	}

	@AfterAll
	static void trialOn()
	{
		TrialSwitch.on();
	}

	@Test
	void sortsRowsByTwoKeys() throws Exception
	{
		View view = new View();
		String[] names = { "pear", "fig", "apple", "kiwi", "plum" };
		String[] groups = { "b", "a", "b", null, "a" };
		for (int row = 0; row < names.length; row++)
		{
			view.setText(row, 0, names[row]);
			if (groups[row] != null)
				view.setText(row, 1, groups[row]);
		}
		// Plum's key becomes the number 3, so column B holds a number, text and an empty cell.
		view.setNumber(4, 1, 3);
		view.sort3(0, 0, 4, 1, true, 1, 0, -1);
		String[] sorted = { "plum", "fig", "apple", "pear", "kiwi" };
		for (int row = 0; row < sorted.length; row++)
			assertEquals(sorted[row], view.getText(row, 0));
		// The number travelled with plum to the top: rows move whole, numbers sort before text,
		// and empty keys sort last.
		assertEquals(3, view.getNumber(0, 1), 0);
	}
}
