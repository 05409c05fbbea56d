package example;

import com.mirafen.View;

import javax.swing.JFrame;

/**
 * Shows the spreadsheet component in a window: a new View in a JFrame, with the workbook file named
 * on the command line read into it (.xlsx and .xml by their extension, anything else as .xls).
 */
public class Example {

    public static void main(String[] args) throws Exception {
        View view = new View();
        if (args.length > 0) {
            // The extension is compared in lower case, so "BOOK.XLSX" is read as .xlsx; the
            // readers get the name as typed.
            String name = args[0].toLowerCase();
            if (name.endsWith(".xlsx")) {
                view.readXLSX(args[0]);
            } else if (name.endsWith(".xml")) {
                view.readXML(args[0]);
            } else {
                view.read(args[0]);
            }
        }
        // The window title is the file name, or "Workbook" when none was given.
        JFrame frame = new JFrame(args.length > 0 ? args[0] : "Workbook");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(view);
        frame.setSize(800, 600);
        frame.setVisible(true);
    }
}
