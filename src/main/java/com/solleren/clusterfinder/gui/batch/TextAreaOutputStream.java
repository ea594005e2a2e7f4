/*
 * Sends bytes written to an output stream into a Swing text area as text. Each chunk is decoded to
 * a string and inserted at a running offset, so output appears in the order it was written. The
 * offset starts at zero and moves forward by the length of each inserted string. clear resets the
 * text and the offset together.
 */
package com.solleren.clusterfinder.gui.batch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JTextArea;

public class TextAreaOutputStream extends OutputStream {
    // *************************************************************************************************
    // INSTANCE MEMBERS
    // *************************************************************************************************

    protected JTextArea textArea;
    /**
     * Character offset in the text area where the next decoded chunk is inserted; it must stay in
     * step with the area's text.
     */
    protected int insertPosition;

    // *************************************************************************************************
    // CONSTRUCTORS
    // *************************************************************************************************

    public TextAreaOutputStream(JTextArea textArea) throws IOException {
        this.textArea = textArea;
        // Clearing at construction wipes any existing text, so offset 0 matches an empty area.
        clear();
    }

    // *************************************************************************************************
    // PUBLIC METHODS
    // *************************************************************************************************

    public void clear() {
        // Text and offset are reset together; resetting only one would make later inserts land in
        // the wrong place.
        textArea.setText(null);
        insertPosition = 0;
    }

    // *************************************************************************************************
    // OUTPUTSTREAM METHODS
    // *************************************************************************************************

    @Override
    public void write(byte[] buffer) throws IOException {
        // Feeds the whole array through a 1024-byte buffer, so a 2500-byte array arrives as chunks
        // of 1024, 1024 and 452 bytes.
        ByteArrayInputStream in = new ByteArrayInputStream(buffer);
        byte[] inBuffer = new byte[1024];
        int n;
        while ((n = in.read(inBuffer)) > 0) {
            write(inBuffer, 0, n);
        }
    }

    @Override
    public void write(byte[] buffer, int index, int length) throws IOException {
        // Decodes the bytes with the platform default charset.
        String s = new String(buffer, index, length);
        textArea.insert(s, insertPosition);
        // Advances by the string's character count, not the byte count, because insert offsets in
        // the text area are character positions.
        insertPosition += s.length();
    }

    @Override
    public void write(int b) throws IOException {
        // Keeps only the low eight bits of b, as OutputStream requires, and routes it through the
        // range writer.
        write(new byte[]{(byte) b}, 0, 1);
    }

}
