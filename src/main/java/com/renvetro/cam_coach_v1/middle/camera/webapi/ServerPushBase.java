/*
 * Reads a server-push HTTP stream (multipart/x-mixed-replace) and hands each part's body to a
 * subclass. start issues a GET through the shared HttpClientCommunication with this object as its
 * callback. When the response begins with status 200, the nested MultipartContent parser is
 * started with the response content type, and every received chunk is fed to it. Each complete
 * part then reaches onResponsed through MultipartListenerImpl. Any end of the response, normal or
 * failed, first stops the parser and then calls onStopped or onErrorStopped; start and stop are
 * synchronized on this object, the callbacks are not.
 */
package com.renvetro.cam_coach_v1.middle.camera.webapi;

import com.renvetro.cam_coach_v1.platform.http.HttpClientCommunication;
import com.renvetro.cam_coach_v1.platform.http.HttpConnectInfo;
import com.renvetro.cam_coach_v1.utils.StateMachine;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ServerPushBase implements HttpClientCommunication.Callback {
    
    private static final String TAG = "ServerPushBase";
    
    private static final boolean D = false;
    
    private final HttpClientCommunication client;
    /**
     * Reused request descriptor: start copies the caller's info into it and then writes the path
     * here, so the path is never written on the caller's object.
     */
    private final HttpConnectInfo infoTemp;
    
    public ServerPushBase(HttpClientCommunication client) {
        this.client = client;
        this.infoTemp = new HttpConnectInfo();
        // The parser is created once and restarted for each response; until a 200 response starts
        // it, it stays idle and drops any data fed to it.
        this.multipart = new MultipartContent(new MultipartListenerImpl());
    }
    
    protected synchronized boolean start(HttpConnectInfo info, String path) {
        this.infoTemp.set(info);
        this.infoTemp.path = path;
        // Returns whatever requestGet reports; the 0L and false arguments are passed through
        // unchanged, and the outcome of the request comes back through the Callback methods of
        // this class.
        boolean ret = this.client.requestGet(this.infoTemp, this, 0L, false);
        return ret;
    }
    
    protected synchronized void stop() {
        // The parser is not touched here; it is reset in the callbacks that end a response.
        this.client.abort();
    }
    
    @Override
    public void onRequestError() {
        // Stopping the parser first releases its buffer and returns it to STATE_IDLE, so the next
        // response can start it again.
        this.multipart.stop();
        onErrorStopped();
    }
    
    @Override
    public void onResponseError(int statusCode) {
        this.multipart.stop();
        onErrorStopped();
    }
    
    @Override
    public void onResponseCompleted() {
        this.multipart.stop();
        onStopped();
    }
    
    @Override
    public void onResponseStarted(int statusCode, long contentLength, String contentType) {
        // A non-200 status leaves the parser idle, so onResponseProgress data is discarded by its
        // default branch and the subclass only gets a stop callback.
        if (HttpURLConnection.HTTP_OK == statusCode) {
            this.multipart.start(contentType);
        }
    }
    
    @Override
    public void onResponseProgress(byte[] data, int size) {
        // Every chunk goes to the parser, which keeps its position across calls, so a part split
        // over several chunks is completed by later calls.
        this.multipart.setData(data, size);
    }
    
    protected abstract void onStopped();
    protected abstract void onErrorStopped();
    /**
     * Called once per complete part with a fresh copy of its body; size is the Content-length
     * value read from that part's header.
     */
    protected abstract void onResponsed(byte[] data, int size);
    
    private MultipartContent multipart;
    
    /**
     * Incremental parser for multipart/x-mixed-replace bodies. A part is found by a line
     * containing the boundary text; header lines are then read until a Content-length line, a
     * blank line ends the headers, and exactly Content-length bytes are gathered as the body
     * before the parser looks for the next boundary. Data may arrive in chunks of any size, and
     * the state field and the partly filled content buffer carry progress between setData calls.
     */
    public static class MultipartContent {
        
        public static interface OnContentListener {
            void onContent(ByteArrayOutputStream content, int size);
        }
        
        /**
         * STATE_IDLE, STATE_START and STATE_ERROR fall into the default branch of setData, which
         * drops the data.
         */
        private static final int STATE_IDLE = 0;
        private static final int STATE_START = 1;
        private static final int STATE_BOUNDARY = 2;
        private static final int STATE_BOUNDARY_BREAK = 3;
        private static final int STATE_LENGTH = 4;
        private static final int STATE_BREAK_1 = 5;
        private static final int STATE_BREAK_2 = 6;
        private static final int STATE_CONTENT = 7;
        private static final int STATE_FINISH = 8;
        private static final int STATE_ERROR = 9;
        
        /**
         * Matched with find, so the prefix may appear anywhere in the content type; it is
         * case-sensitive, unlike the header patterns below.
         */
        private static final Pattern PTN_MULTIPART = Pattern.compile("multipart/x-mixed-replace; *boundary *= *");
        private static final Pattern PTN_CONTENT_TYPE = Pattern.compile("Content-type *: *.*", Pattern.CASE_INSENSITIVE);
        private static final Pattern PTN_CONTENT_LENGTH = Pattern.compile("Content-length *: *.*", Pattern.CASE_INSENSITIVE);
        /**
         * getContentLength takes the first run of digits in the whole header line as the length.
         */
        private static final Pattern PTN_NUMBERS = Pattern.compile("[0-9]+");
        
        private final StateMachine state;
        private final OnContentListener listener;
        /**
         * -1 until a Content-length header of the current part is read; readContentFromBody
         * compares the buffer size against it.
         */
        private int contentLength;
        /**
         * Body bytes of the current part; it may span several setData calls and is reset after
         * each delivery. It is null before start and after stop.
         */
        private ByteArrayOutputStream content;
        private Pattern ptnBoundary;
        /** A chunk ended in the CR of a line break, so an LF that starts the next chunk is its end. */
        private boolean isCrPending;
        
        public MultipartContent(OnContentListener listener) {
            this.state = new StateMachine(STATE_IDLE);
            this.listener = listener;
            this.contentLength = 0;
            this.content = null;
            this.ptnBoundary = null;
        }
        
        public boolean isIdle() {
            return this.state.isThisState(STATE_IDLE);
        }
        
        public boolean start(String contentType) {
            boolean ret = false;
            // start proceeds only when the two-argument state.set call reports success; otherwise
            // it returns false and keeps the current parse.
            if (this.state.set(STATE_START, STATE_IDLE)) {
                // Reset per response so that a length or a pending CR from an earlier stream does
                // not carry over.
                this.contentLength = -1;
                this.isCrPending = false;
                // Example: for the type multipart/x-mixed-replace; boundary="frame" this yields
                // "frame" with its quotes, which are removed before compiling, and a line --frame
                // then matches it.
                String boundary = getBoundaryFromType(contentType);
                if (boundary != null) {
                    // The boundary text, without quotes around it, is matched as plain text
                    // anywhere in a line.
                    this.ptnBoundary = Pattern.compile(Pattern.quote(boundary.replaceAll("^\"|\"$", "")));
                } else {
                    this.ptnBoundary = null;
                }
                if (this.ptnBoundary != null) {
                    this.content = new ByteArrayOutputStream();
                    this.content.reset();
                    this.state.set(STATE_BOUNDARY);
                    ret = true;
                } else {
                    // Without a boundary the parser stays in STATE_ERROR, so every chunk of this
                    // response is dropped until stop.
                    this.state.set(STATE_ERROR);
                }
            }
            return ret;
        }
        
        /**
         * Returns to STATE_IDLE from any state and releases the buffer; calling it twice is
         * harmless since content is checked for null.
         */
        public void stop() {
            if (this.content != null) {
                try {
                    this.content.close();
                } catch (IOException e) { }
                this.content = null;
            }
            this.state.set(STATE_IDLE);
        }
        
        /**
         * Parses data from index 0 up to size, continuing from the state left by the previous
         * call; null data is ignored, and a size larger than the array is clamped to its length.
         */
        public boolean setData(byte[] data, int size) {
            boolean ret = false;
            
            if (data != null) {
                int offset = 0;
                if (data.length < size) {
                    size = data.length;
                }
                // Skipping the LF completes a CRLF whose CR ended the previous chunk; otherwise
                // the LF would be read as one more empty line, which in STATE_BREAK_2 would be
                // taken for the blank line that ends the headers.
                if (this.isCrPending && (0 < size) && ('\n' == data[0])) {
                    offset = 1;
                }
                // Cleared before parsing, so only a CR at the very end of this chunk sets it
                // again, through lineBreakLength.
                this.isCrPending = false;
                
                // Each line is consumed in two passes. The first pass advances over its text, and
                // the next one reads the leftover CRLF as an empty line and skips it. For
                // example, "--b\r\nContent-length: 5\r\n\r\nhello" moves offset through 3, 5, 22,
                // 24 and 26, and then the last 5 bytes become the body.
                while (true) {
                    
                    String bufLine;
                    
                    switch (this.state.get()) {
                    case STATE_BOUNDARY:
                        bufLine = readLine(data, offset, size);
                        // Null means no bytes remain from offset, so offset already equals size
                        // and the loop ends below.
                        if (bufLine == null) {
                            break;
                        }
                        if (bufLine.length() == 0) {
                            offset += lineBreakLength(data, offset, size);   // to next line
                        } else {
                            // The string length is used as a byte count, so header and boundary
                            // lines are taken to be one byte per character.
                            offset += bufLine.length();
                            if (isBoundary(bufLine)) {
                                this.state.set(STATE_BOUNDARY_BREAK);
                            }
                        }
                        break;
                    case STATE_BOUNDARY_BREAK:
                        bufLine = readLine(data, offset, size);
                        if (bufLine == null) {
                            // The boundary text was consumed but its line break lies beyond this
                            // chunk.
                            this.state.set(STATE_BOUNDARY);
                            break;
                        }
                        if (bufLine.length() == 0) {
                            offset += lineBreakLength(data, offset, size);   // to next line
                        }
                        this.state.set(STATE_LENGTH);
                        break;
                    case STATE_LENGTH:
                        bufLine = readLine(data, offset, size);
                        if (bufLine == null) {
                            break;
                        }
                        if (bufLine.length() == 0) {
                            offset += lineBreakLength(data, offset, size);   // to next line
                        } else {
                            offset += bufLine.length();
                            // Header lines without a Content-length value, such as Content-type,
                            // keep the state here and are stepped over line by line.
                            this.contentLength = getContentLength(bufLine);
                            if (this.contentLength >= 0) {
                                this.state.set(STATE_BREAK_1);
                            }
                        }
                        break;
                    // STATE_BREAK_1 consumes the line break after a header line; STATE_BREAK_2
                    // then decides whether the next line is blank, which ends the headers, or
                    // another header, which sends control back here.
                    case STATE_BREAK_1:
                        bufLine = readLine(data, offset, size);
                        if (bufLine == null) {
                            break;
                        }
                        if (bufLine.length() == 0) {
                            offset += lineBreakLength(data, offset, size);   // to next line
                            this.state.set(STATE_BREAK_2);
                        } else {
                            offset += bufLine.length();
                        }
                        break;
                    case STATE_BREAK_2:
                        bufLine = readLine(data, offset, size);
                        if (bufLine == null) {
                            break;
                        }
                        if (bufLine.length() == 0) {
                            offset += lineBreakLength(data, offset, size);   // to next line
                            this.state.set(STATE_CONTENT);
                        } else {
                            offset += bufLine.length();
                            this.state.set(STATE_BREAK_1);
                        }
                        break;
                    case STATE_CONTENT:
                        // Example: with Content-length 5 and only hel left in this chunk, 3 bytes
                        // are stored and -1 is returned; the next chunk's lo completes the body, 2
                        // is returned and the part is delivered.
                        final int readSize = readContentFromBody(data, offset, size);
                        if (readSize < 0) {
                            // Insufficient data
                            offset = size;
                            break;
                        } else {
                            offset += readSize;
                            // notify content
                            if (this.listener != null) {
                                this.listener.onContent(this.content, this.contentLength);
                                // Reset right after the callback, so the listener must copy the
                                // bytes before returning, as MultipartListenerImpl does.
                                this.content.reset();
                            }
                            break;
                        }
                    default:
                        // No part is being parsed (e.g. no boundary), so the data is dropped.
                        offset = size;
                        break;
                    }
                    
                    // The loop ends once offset reaches size; a pass that only changes state runs
                    // again from the same offset.
                    if (offset < size) {
                        continue;
                    } else {
                        break;
                    }
                }
                
            }
            
            return ret;
        }
        
        private String getBoundaryFromType(String srcText) {
            String ret = null;
            
            if (srcText != null) {
                if (true == PTN_MULTIPART.matcher(srcText).find()) {
                    // Everything after the first '=' in the content type becomes the boundary
                    // text.
                    String[] contentSplit = srcText.split("=", 2);
                    if (contentSplit != null) {
                        if (2 <= contentSplit.length) {
                            ret = new String(contentSplit[1]);
                        }
                    }
                }
            }
            
            return ret;
        }
        
        /**
         * Decodes src from offset to size with the platform default charset and returns the text
         * up to the first CR, LF or CRLF, without the break: an empty string when offset sits on a
         * line break, the whole rest when there is no break, and null when no bytes remain or
         * reading fails.
         */
        private String readLine(byte[] src, int offset, int size) {
            String ret = null;
            
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new ByteArrayInputStream(src, offset, size - offset)));
                ret = reader.readLine();
                reader.close();
            } catch (final IOException e) {
            }
            
            return ret;
        }
        
        /**
         * 2 for CRLF, 1 for a bare LF or CR. A CR that ends the chunk leaves its LF pending.
         */
        private int lineBreakLength(byte[] data, int offset, int size) {
            int ret = 1;
            if ('\r' == data[offset]) {
                if (offset + 1 < size) {
                    if ('\n' == data[offset + 1]) {
                        ret = 2;
                    }
                } else {
                    this.isCrPending = true;
                }
            }
            return ret;
        }
        
        private boolean isBoundary(String src) {
            boolean ret = false;
            
            if (src != null) {
                // Uses find, so the boundary may sit inside a longer line; for example --frame
                // matches the boundary frame. It is only reached after start has set ptnBoundary.
                if (true == ptnBoundary.matcher(src).find()) {
                    ret = true;
                }
            }
            
            return ret;
        }
        
        /**
         * Returns -1 for lines that are not a Content-length header. Example: Content-Length: 1024
         * gives 1024, because the pattern ignores case and the first digit run is 1024.
         */
        private int getContentLength(String src) {
            int ret = -1;
            
            if (src != null) {
                if (src.length() != 0) {
                    Matcher matcher = PTN_CONTENT_LENGTH.matcher(src);
                    if (true == matcher.find()) {
                        Matcher matcherNum = PTN_NUMBERS.matcher(src);
                        if (true == matcherNum.find()) {
                            ret = Integer.parseInt(matcherNum.group());
                        }
                    }
                }
            }
            
            return ret;
        }
        
        /**
         * Copies at most the bytes still missing from the body. It returns the count copied once
         * the body is complete, or -1 while more data is needed. With Content-length 0 nothing is
         * copied and 0 is returned, so an empty part is still delivered.
         */
        private int readContentFromBody(byte[] data, int offset, int size) {
            int ret = -1;
            
            final int remainSize = this.contentLength - this.content.size();
            int readSize = size - offset;
            if (remainSize <= readSize) {
                readSize = remainSize;
            }
            this.content.write(data, offset, readSize);
            
            if (this.content.size() >= this.contentLength) {
                this.state.set(STATE_BOUNDARY);
                ret = readSize;
            }
            
            return ret;
        }
        
    }
    
    /**
     * Bridges the parser to the enclosing instance: toByteArray copies the buffer before the
     * parser resets it, and the Content-length value is passed on as the size.
     */
    private class MultipartListenerImpl implements MultipartContent.OnContentListener {
        
        @Override
        public void onContent(ByteArrayOutputStream content, int size) {
            final byte[] data = content.toByteArray();
            onResponsed(data, size);
        }
        
    }
    
}
