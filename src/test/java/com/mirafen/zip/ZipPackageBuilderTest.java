/*
 * Writes a one-part package into memory with ZipPackageBuilder and reads it back through the
 * builder's stream constructor, checking the part and the override entry generated in
 * [Content_Types].xml. Input that is not a valid zip is refused in the constructor itself with
 * CellException.INVALID_FILE. The last test exercises Tool's XML helpers: names matched with or
 * without a prefix, typed attribute reads, and what missing attributes and children return.
 */
package com.mirafen.zip;

import static org.junit.jupiter.api.Assertions.*;

import com.mirafen.CellException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class ZipPackageBuilderTest {
   /**
    * The bytes are taken only after finish, so the read-back sees all that finish writes to the
    * stream.
    */
   private static byte[] writePackage() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ZipPackageBuilder zip = new ZipPackageBuilder(bytes);
      Document document = zip.newDocument();
      Element root = document.createElement("workbook");
      // The attribute is set in namespace urn:r under the prefix r and read back by its qualified
      // name.
      root.setAttributeNS("urn:r", "r:id", "rId1");
      document.appendChild(root);
      zip.addPart("/xl/workbook.xml", "application/test+xml", document);
      zip.finish();
      return bytes.toByteArray();
   }

   @Test
   void writtenPartsReadBackWithTheirContentTypes() throws Exception {
      ZipPackageBuilder zip = new ZipPackageBuilder(new ByteArrayInputStream(writePackage()));
      Element root = Tool.parse(zip.getPart("/xl/workbook.xml")).getDocumentElement();
      assertEquals("rId1", Tool.getAttribute(root, "r:id"));
      Element types = Tool.parse(zip.getPart("[Content_Types].xml")).getDocumentElement();
      Element override = Tool.getChild(types, "Override");
      assertEquals("/xl/workbook.xml", Tool.getAttribute(override, "PartName"));
      assertEquals("application/test+xml", Tool.getAttribute(override, "ContentType"));
      // A part that was never added gives null rather than an exception.
      assertNull(zip.getPart("/xl/styles.xml"));
   }

   @Test
   void damagedZipIsRefusedAsInvalidFile() throws Exception {
      byte[] good = writePackage();
      byte[] damaged = Arrays.copyOf(good, good.length);
      // Forty bytes from offset 40 of a copy are overwritten, so the damaged input keeps the good
      // one's length.
      for (int i = 40; i < 80; i++) {
         damaged[i] = (byte) 0x5A;
      }
      byte[][] inputs = { "not a zip at all".getBytes("US-ASCII"), damaged };
      for (byte[] input : inputs) {
         CellException e = assertThrows(CellException.class,
               () -> new ZipPackageBuilder(new ByteArrayInputStream(input)));
         assertEquals(CellException.INVALID_FILE, e.getError());
      }
   }

   @Test
   void attributesAndChildrenMatchPrefixedOrPlainNames() throws Exception {
      String xml = "<Workbook xmlns:ss='urn:s'><ss:Worksheet ss:Name='One' r:id='rId2' xmlns:r='urn:r'>"
            + "<Row ht='12.5' hidden='1' r='3'><Cell>A<Font>b</Font></Cell><is><t>x</t></is></Row>"
            + "<Table><Row/></Table></ss:Worksheet></Workbook>";
      // The same element names appear with and without the ss prefix, so each lookup below shows
      // which form a helper accepts.
      Element root = Tool.parseDocument(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
      // The child written as ss:Worksheet is found by the plain name Worksheet, and its ss:Name
      // attribute by Name.
      Element sheet = Tool.getChildElement(root, "Worksheet");
      assertEquals("One", Tool.getAttribute(sheet, "Name"));
      assertEquals("rId2", Tool.getAttribute(sheet, "r:id"));
      assertNull(Tool.getAttribute(sheet, "Missing"));
      // Only direct children count: the Row inside Table is not included.
      assertEquals(1, Tool.getChildren(sheet, "Row").getLength());
      Element row = Tool.getChild(sheet, "Row");
      assertEquals(12.5, Tool.getDoubleAttribute(row, "ht"));
      assertTrue(Tool.getBooleanAttribute(row, "hidden"));
      assertFalse(Tool.getBooleanAttribute(row, "collapsed"));
      assertEquals(3, Tool.getIntAttribute(row, "r"));
      // A missing integer attribute reads as -1, a missing boolean as false.
      assertEquals(-1, Tool.getIntAttribute(row, "s"));
      // The test expects only the Cell's own text, not the b inside Font, yet the text of is comes
      // from its nested t.
      assertEquals("A", Tool.getText(Tool.getChild(row, "Cell")));
      assertEquals("x", Tool.getText(Tool.getChild(row, "is")));
      // A missing child gives null, and passing that null on as the parent gives null again.
      assertNull(Tool.getChild(Tool.getChild(row, "none"), "t"));
   }
}
