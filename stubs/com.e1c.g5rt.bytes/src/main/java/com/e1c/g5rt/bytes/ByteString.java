// Stand-in for the host platform's class: an immutable string of bytes.
package com.e1c.g5rt.bytes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Immutable bytes. The base64 form uses the URL- and file-name-safe alphabet with padding, so it
 * can serve as a file name.
 */
public final class ByteString {

    private final byte[] bytes;

    private ByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteString copyFrom(byte[] bytes) {
        return new ByteString(bytes.clone());
    }

    public static ByteString copyFromUtf8(String text) {
        return new ByteString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static ByteString copyFromBase64String(String base64) {
        return new ByteString(Base64.getUrlDecoder().decode(base64));
    }

    public static ByteString readFrom(InputStream in) throws IOException {
        return new ByteString(in.readAllBytes());
    }

    public static Output newOutput() {
        return new Output();
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(bytes);
    }

    public String toBase64String() {
        return Base64.getUrlEncoder().encodeToString(bytes);
    }

    public String toStringUtf8() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public InputStream newInput() {
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteString && Arrays.equals(bytes, ((ByteString) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return "ByteString[" + toBase64String() + "]";
    }

    /**
     * Collects written bytes in memory; toByteString takes a copy.
     */
    public static final class Output extends ByteArrayOutputStream {

        private Output() {
        }

        public ByteString toByteString() {
            return new ByteString(toByteArray());
        }
    }
}
