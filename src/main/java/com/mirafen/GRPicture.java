package com.mirafen;

import app.format.Margins;
import app.image.CodecListener;
import app.render.ImageLoader;
import com.mirafen.util.Scope;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * Picture object: holds the image bytes, with the file name or URL they were read from, and
 * draws the image over its whole box.
 */
public class GRPicture extends GRObject
{
	private byte[] image;
	private String fileName;
	private String url;
	private transient ImageLoader loader;

	GRPicture(AxisMetrics axes)
	{
		super(axes);
		hasBrush = false;
	}

	GRObject createCopy(AxisMetrics axes, Scope scope)
	{
		GRPicture picture = new GRPicture(axes);
		picture.copy(this, scope);
		return picture;
	}

	void copy(GRObject other, Scope scope)
	{
		super.copy(other, scope);
		GRPicture picture = (GRPicture) other;
		// The copy shares the same image array and loader objects.
		image = picture.image;
		fileName = picture.fileName;
		url = picture.url;
		loader = picture.loader;
	}

	public short getType()
	{
		return ePicture;
	}

	void layoutHandle(CellGridView view, ShapeNode handle, int width, int height, Margins bounds)
	{
		// A picture without image bytes draws nothing.
		if (image == null)
			return;
		// A BMP file ("BM") is a DIB with a file header, which the toolkit does not read: it is
		// loaded in the DIB format, as a drawing's DIB picture (CellValue), by the program's own
		// decoder; other pictures go to the toolkit.
		if (loader == null)
			loader = new ImageLoader(ByteBuffer.wrap(image), image.length > 1 && image[0] == 'B' && image[1] == 'M' ? CodecListener.CUSTOM : null);
		view.painter.drawImage(loader, new Margins(0, 0, width, height));
	}

	public byte[] getImage() throws CellException
	{
		return image;
	}

	public String getImageFileName() throws CellException
	{
		return fileName;
	}

	public String getImageURL() throws CellException
	{
		return url;
	}

	public void setImage(byte[] data) throws CellException
	{
		lock();
		try {
			image = data;
			// The loader is dropped so the next layout decodes the new bytes.
			loader = null;
			fileName = null;
			url = null;
			update(true);
		} finally {
			unlock();
		}
	}

	public void setImageFileName(String name) throws CellException
	{
		setImage(read(name, null));
		// The name is stored after setImage, which clears it; a failed read throws first and
		// leaves the old picture and name.
		fileName = name;
	}

	public void setImageURL(String address) throws CellException
	{
		setImage(read(null, address));
		url = address;
	}

	private static byte[] read(String name, String address) throws CellException
	{
		try {
			InputStream in = name != null ? new FileInputStream(name) : new URL(address).openStream();
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// read returns -1 at the end, and never 0 with this non-empty buffer, so the loop
				// ends only at the end of the stream.
				for (int n; (n = in.read(buffer)) > 0;)
					bytes.write(buffer, 0, n);
				return bytes.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Any I/O failure, including a malformed URL, becomes UNABLE_TO_OPEN_FILE.
			throw new CellException(CellException.UNABLE_TO_OPEN_FILE);
		}
	}
}
