package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mirafen.View;
import com.mirafen.util.TrialSwitch;

/**
 * The start: the example opens a window showing the workbook named on its command line. A window
 * needs a display, so the test is skipped where there is none.
 */
public class ExampleTest
{
	@Test
	void opensTheNamedWorkbookInAWindow(@TempDir File dir) throws Exception
	{
		// Checked before TrialSwitch.off, so a skipped test leaves the switch untouched.
		assumeFalse(GraphicsEnvironment.isHeadless());
		TrialSwitch.off();
		try
		{
			File file = new File(dir, "book.xls");
			View saved = new View();
			saved.setSheetName(0, "Data");
			saved.setText(0, 0, "Hello");
			saved.write(file.getPath(), (short) 11);
			Example.main(new String[] { file.getPath() });
			// Example.main returns while its window stays open, so the window is found among all
			// frames by its title, the file path.
			for (Frame frame : Frame.getFrames())
			{
				if (frame.isShowing() && frame.getTitle().equals(file.getPath()))
				{
					View view = (View) ((JFrame) frame).getContentPane().getComponent(0);
					assertEquals("Data", view.getSheetName(0));
					assertEquals("Hello", view.getText(0, 0));
					// Disposed so the window does not outlive the test; the return skips the
					// failure below.
					frame.dispose();
					return;
				}
			}
			throw new AssertionError("no window shows " + file);
		}
		finally
		{
			// Restores the check even when an assertion fails.
			TrialSwitch.on();
		}
	}
}
