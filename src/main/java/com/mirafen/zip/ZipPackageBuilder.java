package com.mirafen.zip;

import com.mirafen.CellException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A zip package of named parts (an .xlsx file). Opened on a file or an input stream it holds every
 * part, read whole, for getPart; opened on an output stream it writes the parts handed to addPart,
 * and finish adds the content types of the package and closes the archive. Part names are given as
 * "/xl/workbook.xml"; the leading slash is not stored in the zip.
 */
public class ZipPackageBuilder {
   public static final String NS_CONTENT_TYPES = "http://schemas.openxmlformats.org/package/2006/content-types";
   /**
    * Keys are entry names without the leading slash, and values hold each entry's whole content; a
    * second entry with the same name replaces the first.
    */
   private Hashtable parts = new Hashtable();
   private ZipOutputStream out;
   /**
    * Insertion order is kept so the Override elements follow the order parts were added; adding a
    * path again keeps its first place but takes the new type.
    */
   private Map contentTypes = new LinkedHashMap();

   public ZipPackageBuilder(String fileName) throws IOException, CellException {
      // The file is closed even when reading fails; the stream constructor leaves closing to its
      // caller.
      InputStream in = new FileInputStream(fileName);
      try {
         read(in);
      } finally {
         in.close();
      }
   }

   public ZipPackageBuilder(InputStream in) throws IOException, CellException {
      read(in);
   }

   public ZipPackageBuilder(OutputStream stream) {
      out = new ZipOutputStream(stream);
   }

   private static String entryName(String path) {
      // "/xl/workbook.xml" and "xl/workbook.xml" give the same entry "xl/workbook.xml".
      return path.startsWith("/") ? path.substring(1) : path;
   }

   // a stream that is no zip, or whose entries are damaged, is refused as an invalid file
   private void read(InputStream in) throws IOException, CellException {
      ZipInputStream zip = new ZipInputStream(in);
      byte[] buffer = new byte[8192];
      try {
         for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // The loop ends when read returns -1 at the end of the current entry.
            for (int count = zip.read(buffer); count > 0; count = zip.read(buffer)) {
               data.write(buffer, 0, count);
            }

            parts.put(entryName(entry.getName()), data.toByteArray());
         }
      } catch (ZipException e) {
         throw new CellException(CellException.INVALID_FILE);
      } catch (EOFException e) {
         throw new CellException(CellException.INVALID_FILE);
      }

      // A stream that is not a zip yields no entries, so it is refused here the same as an empty
      // archive.
      if (parts.isEmpty()) {
         throw new CellException(CellException.INVALID_FILE);
      }
   }

   /**
    * Returns the part's content, or null where the package has no such part.
    */
   public InputStream getPart(String path) {
      byte[] data = (byte[]) parts.get(entryName(path));
      return data == null ? null : new ByteArrayInputStream(data);
   }

   /**
    * Returns a new empty document for a part to be written.
    */
   public Document newDocument() throws ParserConfigurationException {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
   }

   /**
    * Writes a part; a content type, where given, is listed for it in [Content_Types].xml.
    */
   public void addPart(String path, String contentType, Document document) throws IOException {
      if (contentType != null) {
         // The slash is put back, so "xl/a.xml" and "/xl/a.xml" are both listed as "/xl/a.xml".
         contentTypes.put("/" + entryName(path), contentType);
      }

      // Writing needs the output-stream constructor; a builder opened for reading has no archive
      // to write to.
      out.putNextEntry(new ZipEntry(entryName(path)));
      try {
         TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
      } catch (TransformerException e) {
         // Transform failures reach the caller as IOException, carrying the message only.
         throw new IOException(e.getMessage());
      }

      out.closeEntry();
   }

   /**
    * Writes a part of bytes as they stand (a picture), its content type listed for it.
    */
   public void addPart(String path, String contentType, byte[] data) throws IOException {
      contentTypes.put("/" + entryName(path), contentType);
      out.putNextEntry(new ZipEntry(entryName(path)));
      out.write(data);
      out.closeEntry();
   }

   /**
    * Writes the content types and the end of the archive; the stream itself stays open.
    */
   public void finish() throws IOException, ParserConfigurationException {
      Document document = newDocument();
      Element types = document.createElementNS(NS_CONTENT_TYPES, "Types");
      document.appendChild(types);
      // These defaults cover every .rels and .xml part; a part with another extension needs its
      // own type passed to addPart.
      addDefault(types, "rels", "application/vnd.openxmlformats-package.relationships+xml");
      addDefault(types, "xml", "application/xml");
      Iterator iterator = contentTypes.entrySet().iterator();

      while (iterator.hasNext()) {
         Map.Entry entry = (Map.Entry) iterator.next();
         Element override = document.createElementNS(NS_CONTENT_TYPES, "Override");
         override.setAttribute("PartName", (String) entry.getKey());
         override.setAttribute("ContentType", (String) entry.getValue());
         types.appendChild(override);
      }

      // Written last with a null type, so it is not listed inside itself and includes every part
      // added before; no part can follow finish.
      addPart("[Content_Types].xml", null, document);
      // This ends the archive without closing the stream handed to the constructor.
      out.finish();
      out.flush();
   }

   private static void addDefault(Element types, String extension, String contentType) {
      Element element = types.getOwnerDocument().createElementNS(NS_CONTENT_TYPES, "Default");
      element.setAttribute("Extension", extension);
      element.setAttribute("ContentType", contentType);
      types.appendChild(element);
   }
}
