/*
 * Replacement for the provider runtime's hex dump encoder, which is not part
 * of this project: hands the dump on to commons-io's HexDump.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.commons.io.HexDump;

public class HexDumpEncoder {

    /**
     * Writes the remaining bytes of the buffer as a hex dump; an empty buffer
     * prints nothing.
     */
    public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException {
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        if (data.length > 0) {
            HexDump.dump(data, 0, out, 0);
        }
    }
}
