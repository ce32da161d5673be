/*
 * Builds a multipart/form-data request body. A factory method fixes the boundary and a matching
 * Content-Type header, and the add methods queue text, byte-array and file parts. write then
 * streams the parts in the order they were added. Each part frames itself in
 * AbstractMultipartPart.write, which emits the delimiter line, two headers, a blank line and the
 * body that the subclass's writeBody supplies. The headers that forEachHeader exposes declare the
 * same boundary that write uses, so the two describe one body.
 */
package com.solsalio.jira.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * multipart body writer
 */
@SuppressWarnings({"java:S2093", "SpellCheckingInspection"})
public class MultipartWriter {

    // All String output goes through this charset, so names, header values and text bodies are
    // written as UTF-8.
    private static final Charset DEFAULT_CHARSET =  StandardCharsets.UTF_8;

    // These byte constants are plain ASCII, so ISO-8859-1 yields the same bytes that UTF-8 would.
    private static final byte[] FIELD_SEP = ": ".getBytes(StandardCharsets.ISO_8859_1);

    private static final byte[] CR_LF = "\r\n".getBytes(StandardCharsets.ISO_8859_1);

    private static final String TWO_HYPHENS_TEXT = "--";

    private static final byte[] TWO_HYPHENS = TWO_HYPHENS_TEXT.getBytes(StandardCharsets.ISO_8859_1);


    // Header
    private static final String CONTENT_DISPOSITION_KEY = "Content-Disposition";
    private static final String CONTENT_TYPE_KEY = "Content-Type";


    // The constructor appends the boundary to this prefix to form the request's Content-Type
    // value.
    private static final String DEFAULT_CONTENT_TYPE = "multipart/form-data; boundary=";
    private static final String DEFAULT_BINARY_CONTENT_TYPE = "application/octet-stream";
    private static final String DEFAULT_TEXT_CONTENT_TYPE = "text/plain;charset=UTF-8";
    // String.format fills the %s placeholders with the raw name (and file name) inside the quotes;
    // nothing is escaped.
    private static final String DEFAULT_CONTENT_DISPOSITION_VALUE = "form-data; name=\"%s\"";
    private static final String FILE_CONTENT_DISPOSITION_VALUE = "form-data; name=\"%s\"; filename=\"%s\"";

    // Request-level headers, kept apart from the per-part headers; this is a HashMap, so
    // forEachHeader visits them in no fixed order.
    private final Map<String, String> headers = new HashMap<>(8);

    // Parts in the order they were added, which is the order in which write emits them.
    private final List<AbstractMultipartPart> parts = new ArrayList<>();

    private final String boundary;

    private MultipartWriter(String boundary) {
        // With no boundary given, it uses "--" followed by a UUID's 32 hex digits (34 characters);
        // each delimiter prepends another "--", so delimiter lines then start with four hyphens.
        this.boundary = Objects.isNull(boundary) ? "--" + UUID.randomUUID().toString().replace("-", "") : boundary;
        // The Content-Type header is set once here and carries the same boundary that every part
        // receives.
        this.headers.put(CONTENT_TYPE_KEY, DEFAULT_CONTENT_TYPE + this.boundary);
    }

    public static MultipartWriter newMultipartWriter(String boundary) {
        return new MultipartWriter(boundary);
    }

    public static MultipartWriter newMultipartWriter() {
        return new MultipartWriter(null);
    }

    public MultipartWriter addHeader(String key, String value) {
        // Content-Type is ignored in any letter case, so the boundary declared in the constructor
        // cannot be replaced; any other key overwrites an earlier value for that key.
        if (!CONTENT_TYPE_KEY.equalsIgnoreCase(key)) {
            headers.put(key, value);
        }
        return this;
    }


    public MultipartWriter addTextPart(String name, String text) {
        parts.add(new TextPart(String.format(DEFAULT_CONTENT_DISPOSITION_VALUE, name), DEFAULT_TEXT_CONTENT_TYPE, boundary, text));
        return this;
    }


    public MultipartWriter addBinaryPart(String name, byte[] bytes) {
        parts.add(new BinaryPart(String.format(DEFAULT_CONTENT_DISPOSITION_VALUE, name), DEFAULT_BINARY_CONTENT_TYPE, boundary, bytes));
        return this;
    }

    // Only the file's name, not its path, goes into the filename parameter; the file itself is not
    // opened until write runs.
    public MultipartWriter addFilePart(String name, File file) {
        parts.add(new FilePart(String.format(FILE_CONTENT_DISPOSITION_VALUE, name, file.getName()), DEFAULT_BINARY_CONTENT_TYPE, boundary, file));
        return this;
    }



    // Emits a single header line of the form "key: value" ending in CRLF.
    private static void writeHeader(String key, String value, OutputStream out) throws IOException {
        writeBytes(key, out);
        writeBytes(FIELD_SEP, out);
        writeBytes(value, out);
        writeBytes(CR_LF, out);
    }

    private static void writeBytes(String text, OutputStream out) throws IOException {
        out.write(text.getBytes(DEFAULT_CHARSET));
    }

    private static void writeBytes(byte[] bytes, OutputStream out) throws IOException {
        out.write(bytes);
    }

    // Covers only a part's payload; the framing around it is added by AbstractMultipartPart.write.
    @SuppressWarnings("unused")
    interface MultipartPart {

        void writeBody(OutputStream out) throws IOException;

    }

    public abstract static class AbstractMultipartPart implements MultipartPart {
        protected final String contentDispositionValue;
        protected final String contentTypeValue;
        protected final String boundary;

        public AbstractMultipartPart(String contentDispositionValue, String contentTypeValue, String boundary) {
            this.boundary = boundary;
            this.contentDispositionValue = contentDispositionValue;
            this.contentTypeValue = contentTypeValue;
        }

        protected String getContentDispositionValue() {
            return contentDispositionValue;
        }

        protected String getContentTypeValue() {
            return contentTypeValue;
        }

        protected String getBoundary() {
            return boundary;
        }


        /**
         * Final so every part keeps the same framing: "--" plus the boundary and CRLF, the
         * Content-Disposition and Content-Type lines, an empty line that ends the headers, the
         * body, and then a CRLF that separates the body from the next delimiter.
         */
        public final void write(OutputStream out) throws IOException {
            writeBytes(TWO_HYPHENS, out);
            writeBytes(getBoundary(), out);
            writeBytes(CR_LF, out);
            writeHeader(CONTENT_DISPOSITION_KEY, getContentDispositionValue(), out);
            writeHeader(CONTENT_TYPE_KEY, getContentTypeValue(), out);
            writeBytes(CR_LF, out);
            writeBody(out);
            writeBytes(CR_LF, out);
        }

    }

    public static class TextPart extends AbstractMultipartPart {

        private final String text;

        public TextPart(String contentDispositionValue, String contentTypeValue, String boundary, String text) {
            super(contentDispositionValue, contentTypeValue, boundary);
            this.text = text;
        }

        @Override
        public void writeBody(OutputStream os) throws IOException {
            // Encoded as UTF-8, which matches the charset declared in the default text content
            // type.
            os.write(text.getBytes(DEFAULT_CHARSET));
        }


        @Override
        protected String getContentDispositionValue() {
            return contentDispositionValue;
        }

        @Override
        protected String getContentTypeValue() {
            return contentTypeValue;
        }

    }

    public static class BinaryPart extends AbstractMultipartPart {

        private final byte[] content;

        public BinaryPart(String contentDispositionValue, String contentTypeValue, String boundary, byte[] content) {
            super(contentDispositionValue, contentTypeValue, boundary);
            this.content = content;
        }

        @Override
        public void writeBody(OutputStream out) throws IOException {
            // The array is written exactly as held; addBinaryPart stores the caller's reference,
            // so any change to that array before write shows up in the output.
            out.write(content);
        }
    }

    public static class FilePart extends AbstractMultipartPart {

        private final File file;

        public FilePart(String contentDispositionValue, String contentTypeValue, String boundary, File file) {
            super(contentDispositionValue, contentTypeValue, boundary);
            this.file = file;
        }

        @Override
        public void writeBody(OutputStream out) throws IOException {
            // The file is opened and closed on each call; a missing or unreadable file raises its
            // IOException from here, out through both write methods.
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[4096];
                int l;
                while ((l = in.read(buffer)) != -1) {
                    out.write(buffer, 0, l);
                }
                // Flushes once the copy finishes; the caller's stream is left open.
                out.flush();
            }
        }
    }

    public void forEachHeader(BiConsumer<String, String> consumer) {
        headers.forEach(consumer);
    }


    // Writes every part in insertion order and then the closing line "--" boundary "--" CRLF; when
    // no parts were added, only that closing line is written.
    public void write(OutputStream out) throws IOException {
        if (!parts.isEmpty()) {
            for (AbstractMultipartPart part : parts) {
                part.write(out);
            }
        }
        writeBytes(TWO_HYPHENS, out);
        writeBytes(boundary, out);
        writeBytes(TWO_HYPHENS, out);
        writeBytes(CR_LF, out);
    }

}
