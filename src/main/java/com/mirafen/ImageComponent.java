/*
 * Component whose content is drawn by the host's sheet, optionally limited to a clip rectangle,
 * and which passes focus changes to the host's controller. It also loads an image from raw bytes,
 * a file name or a URL, blocking until the load completes. File loading and URL loading each fall
 * back on the other once, guarded by the two loading flags.
 */
package com.mirafen;

import java.applet.Applet;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ImageComponent extends JComponent implements FocusListener, FocusAware
{
	public static final long serialVersionUID = 1L;
	private transient Rectangle clipBounds;
	protected transient report.ReportComponent host;
	private transient boolean loadingUrl;
	private transient boolean loadingFile;
	protected transient Image image;

	public ImageComponent(report.ReportComponent viewport)
	{
		host = viewport;
	}

	public final void destroy()
	{
	}

	public final boolean isFocus()
	{
		return false;
	}

	public final void paint(Graphics gfx)
	{
		// With no clip set the sheet paints freely; with a clip set but empty, nothing is painted.
		if (clipBounds != null)
		{
			if (clipBounds.width > 0 && clipBounds.height > 0)
			{
				Rectangle rect = getBounds();
				Shape clip = null;
				// clipRect narrows the existing clip instead of replacing it, and the clip is
				// converted from parent to component coordinates.
				if (rect.intersects(clipBounds) && !(rect.intersection(clipBounds)).equals(rect))
				{
					clip = gfx.getClip();
					gfx.clipRect(clipBounds.x - rect.x, clipBounds.y - rect.y, clipBounds.width, clipBounds.height);
				}
				host.getSheet2().paint(gfx, this);
				if (clip != null)
				{
					gfx.setClip(clip);
				}
			}
		}
		else
		{
			host.getSheet2().paint(gfx, this);
		}
	}

	public final void focusGained(FocusEvent foc)
	{
		// Pending batch work is flushed before the controller sees the focus change, and the
		// sheet's context is released even if the handler throws.
		host.flushBatch();
		try
		{
			host.getController().onFocus(this);
		}
		finally
		{
			host.getSheet2().releaseContext();
		}
	}

	public final void setBoundsWithClip(int x, int y, int w, int h, int cx, int cy, int cw, int ch)
	{
		if (clipBounds == null)
		{
			clipBounds = new Rectangle();
		}
		clipBounds.setBounds(cx, cy, cw, ch);
		setBounds(x, y, w, h);
	}

	public final void focusLost(FocusEvent foc)
	{
		host.flushBatch();
		try
		{
			host.getController().onBlur(this);
		}
		finally
		{
			host.getSheet2().releaseContext();
		}
	}

	private Applet findApplet()
	{
		Container applet = host.getSheet2().container;
		// Walks up from the sheet's container to the first Applet ancestor, ending with null when
		// there is none.
		while (applet != null && !(applet instanceof Applet))
		{
			applet = applet.getParent();
		}
		return (Applet) applet;
	}

	private Toolkit findToolkit()
	{
		Applet a = findApplet();
		if (a != null)
		{
			return a.getToolkit();
		}
		// Outside an applet the default toolkit is used.
		return Toolkit.getDefaultToolkit();
	}

	public final void setImageData(byte[] imageData)
	{
		image = null;
		Toolkit toolkit = findToolkit();
		if (toolkit != null)
		{
			image = toolkit.createImage(imageData);
			// Blocks until the image has loaded or failed.
			waitForImage();
		}
	}

	public final void loadImageBytes(byte[] imageData)
	{
		image = null;
		ByteArrayInputStream in = new ByteArrayInputStream(imageData);
		// Decodes the bytes through StreamImageSource, used as the image producer.
		app.codec.StreamImageSource source = new app.codec.StreamImageSource(in);
		Toolkit tk = Toolkit.getDefaultToolkit();
		if (tk != null)
		{
			image = tk.createImage(source);
			MediaTracker m = new MediaTracker(new JPanel());
			m.addImage(image, 0);
			try
			{
				m.waitForID(0);
			}
			catch (Exception e)
			{
				// If the wait fails, the image already created is still kept.
				System.out.println("error Exception:");
				e.printStackTrace();
				return;
			}
		}
	}

	private synchronized void waitForImage()
	{
		// MediaTracker needs a component, so a throwaway panel serves.
		MediaTracker mt = new MediaTracker(new JPanel());
		mt.addImage(image, 0);
		try
		{
			mt.waitForID(0);
		}
		catch (Exception e)
		{
			System.out.println("error Exception:");
			e.printStackTrace();
		}
	}

	public final boolean loadFromFile(String name)
	{
		Toolkit tk = findToolkit();
		if (tk == null)
		{
			return false;
		}
		loadingFile = true;
		image = null;
		try
		{
			image = tk.getImage(name);
			waitForImage();
			// Images that failed or were aborted are discarded.
			if ((tk.checkImage(image, -1, -1, null) & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0)
			{
				image = null;
			}
		}
		catch (Exception e)
		{
			image = null;
		}
		// falls back to treating the name as a URL, unless called from there
		if (image == null && !loadingUrl)
		{
			// A failed loadFromFile("x") tries loadFromUrl("x"), which sees loadingFile set and
			// does not call back, so the result is whatever that attempt loaded.
			loadFromUrl(name);
		}
		loadingFile = false;
		return image != null;
	}

	public final boolean loadFromUrl(String urlString)
	{
		Toolkit tk = findToolkit();
		if (tk == null)
		{
			return false;
		}
		loadingUrl = true;
		image = null;
		try
		{
			URL url = new URL(urlString);
			image = tk.getImage(url);
			waitForImage();
			if ((tk.checkImage(image, -1, -1, null) & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0)
			{
				image = null;
			}
		}
		catch (Exception e)
		{
			image = null;
		}
		// falls back to treating the string as a file name, unless called from there
		if (image == null && !loadingFile)
		{
			loadFromFile(urlString);
		}
		loadingUrl = false;
		return image != null;
	}
}
