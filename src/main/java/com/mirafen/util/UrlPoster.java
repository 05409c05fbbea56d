package com.mirafen.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
* Posts data to a URL and reads the response.
*/

public class UrlPoster
{
	private OutputStream output = null;
	private URLConnection connection = null;
	private boolean inputRead = false;
	
	/**
	* Opens a connection to the given URL for posting data.
	* @param url URL to connect to.
	*/
	public UrlPoster (URL url)
	throws IOException
	{
		// The first openConnection result is discarded. Only the second connection is configured
		// and used.
		url.openConnection ();
		connection = url.openConnection ();
		connection.setDoOutput (true);
		connection.setDoInput (true);
		connection.setUseCaches (false);
		// Getting the output stream here opens the request at construction time, so any connect
		// failure surfaces from the constructor.
		output = connection.getOutputStream ();
	}

	/**
	* Closes the output stream.
	* @throws IOException If an I/O error occurs.
	*/
	public final void closeOutput  ()
	throws IOException
	{
		if (output != null)
			output.close ();
	}

	/**
	* Reads the response if it was not read yet and closes the output stream.
	* @throws IOException If an I/O error occurs.
	*/
	protected final void finalize  ()
	throws IOException
	{
		// The response is read if nobody read it yet, and only after that is the output closed.
		if (!inputRead)
			readString ();
		closeOutput ();
	}

	/**
	* Returns this instance's output stream.
	* @return The output stream used for posting data.
	*/
	public final OutputStream getOutput  ()
	{
		return output;
	}

	/**
	* Reads the response of the URL as bytes.
	* @return the bytes of the response.
	* @throws IOException If an I/O error occurs.
	*/
	public final byte[] readBytes  ()
	throws IOException
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream (256);
		InputStream input = connection.getInputStream ();
		byte[] buffer = new byte[256];
		// The flag is set before reading, so finalize does not retry a read that threw partway.
		inputRead = true;
		for (;;)
		{
			int count = input.read (buffer);
			if (count < 0)
				break;
			// A read of zero bytes is skipped. Only a negative count ends the loop.
			if (count > 0)
			{
				stream.write (buffer, 0, count);
			}
		}
		input.close ();
		stream.close ();
		return stream.toByteArray ();
	}

	/**
	* Reads the response of the URL as a string.
	* @return the response text.
	* @throws IOException If an I/O error occurs.
	*/
	public final String readString  ()
	throws IOException
	{
		// The bytes are decoded with the platform default charset.
		return new String (readBytes ());
	}
}
