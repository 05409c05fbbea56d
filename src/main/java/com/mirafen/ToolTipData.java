/*
 * Reads and writes one record holding four short values and a tool tip string; the string is
 * zero-terminated on output and cut at its first zero on input.
 */
package com.mirafen;

import java.io.IOException;

public class ToolTipData {
  private  SheetReader reader;
  private  BiffStreamWriter writer;
  private short first;
  private short third;
  private short second;
  private short fourth;
  private String toolTip;
  private short maxLength = 2048;

  public ToolTipData() {
	  toolTip = "";
  }

  public final void setWriter(BiffStreamWriter writer) {
	this.writer = writer;
  }

  public final void setMetrics(short first, short third, short second, short fourth) {
    this.first = first;
    this.third = third;
    this.second = second;
    this.fourth = fourth;
  }

  public final void write(BiffStreamWriter writer) {
    setWriter(writer);
    // The record starts with maxLength (2048) as a short, then the four shorts in first, second,
    // third, fourth order; read skips that leading short and reads the same four in the same
    // order.
    writer.beginRecord(maxLength);
    writer.writeShort(maxLength);
    writer.writeShort(this.first);
    writer.writeShort(this.second);
    writer.writeShort(this.third);
    writer.writeShort(this.fourth);

    // terminate string with a zero
    if( this.toolTip.length() == 0 || this.toolTip.charAt(toolTip.length()-1) != (char)0) {
    	this.toolTip = this.toolTip + (char)0;
    }
    writer.writeUnicodeChars(this.toolTip);
    writer.endRecord();
  }

  public final void setReader(SheetReader reader) {
	this.reader = reader;
  }

  public final void read(SheetReader reader) throws IOException {
    setReader(reader);
    reader.skip(2);
    this.first = reader.readShort();
    this.second = reader.readShort();
    this.third = reader.readShort();
    this.fourth = reader.readShort();

    this.toolTip = reader.readPrefixedString();
    // terminate string at a zero
    int nterm = this.toolTip.indexOf( (char)0);
    if( nterm != -1) {
    	this.toolTip = this.toolTip.substring( 0, nterm);
    }

    System.out.println("m_strToolTip:" + toolTip);
  }

  public final String getToolTip() {
    return this.toolTip;
  }

  public final void setToolTip(String toolTip) {
    this.toolTip = toolTip;
  }
}
