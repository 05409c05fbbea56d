/*
 * A Cancel-only progress dialog for a CellPrintJob. It starts the job's run on a new thread once
 * its peer exists, and its cancel forwards to the job.
 */
package app.ui;

public class PrintDialog extends MessageDialog {
		
	private final CellPrintJob start;

	PrintDialog(CellPrintJob start, Palette parent) {
		super(
				parent.findFrame(start.getComponent()), // parent
				"Print", // title
				(short) 2, // style
				"", // message
				parent);
		this.start = start;
	}
	
	public final void addNotify() {
		super.addNotify();
		(new Thread(start)).start();
	}
	
	protected final void cancel() {
		start.cancel();
	}
	
}
