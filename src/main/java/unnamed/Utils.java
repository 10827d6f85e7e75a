package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/* 实用工具方法集合，字符串处理、日期格式化、网络请求等 */

public final class Utils {

    /**
     * Splits a string at the given separator character. Tokens are trimmed and empty tokens are skipped, so
     * consecutive separators are treated as one. Separator characters dont occur in the returned strings.
     * 
     * @param _string
     *            input string to be split.
     * @param _seperator
     *            separator character
     * @return arrays of string
     */
    public static String[] split(String _string, char _seperator) {

        // Null or empty input gives an empty array, not null.
        if (_string == null || _string.length() == 0)
            return new String[0];

        Vector vTokens = new Vector();

        StringBuffer buffer = new StringBuffer();
        int _totalCharacters = _string.length();

        for (int i = 0; i < _totalCharacters; i++) {

            char charAt;

            // For example, "a,, b ," split on ',' gives {"a", "b"}. Blank tokens between
            // separators are dropped.
            if ((charAt = _string.charAt(i)) == _seperator) {

                String token;

                if ((token = buffer.toString().trim()).length() > 0)
                    vTokens.addElement(token);

                buffer.setLength(0);

            } else
                buffer.append(charAt);
        }

        if (buffer.length() > 0) {

            String token;

            if ((token = buffer.toString().trim()).length() > 0)
                vTokens.addElement(token);

            buffer.setLength(0);
        }

        String[] tokens = new String[vTokens.size()];

        for (int i = 0; i < tokens.length; i++)

            tokens[i] = (String) vTokens.elementAt(i);

        return tokens;
    }

    /**
     * Formats given date object to a string value.
     * 
     * @param _date
     *            Date object to be formatted.
     * @return Formatted date value
     * @see java.util.Calendar
     * @see java.lang.StringBuffer
     */
    public static String formatDate(Date _date) {
        // Produces "YYYY/MM/DD HH:mm". With a 4-digit year the time is always characters 11 to 16,
        // which HistorySearch relies on.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(_date);
        StringBuffer buffer = new StringBuffer();
        buffer.append(Integer.toString(calendar.get(Calendar.YEAR)));
        buffer.append("/");
        // Calendar.MONTH is zero-based, so 1 is added.
        appendPadded(buffer, calendar.get(Calendar.MONTH) + 1, "/");
        appendPadded(buffer, calendar.get(Calendar.DATE), " ");
        appendPadded(buffer, calendar.get(Calendar.HOUR_OF_DAY), ":");
        appendPadded(buffer, calendar.get(Calendar.MINUTE), "");
        return buffer.toString();
    }

    private static void appendPadded(StringBuffer _buffer, int _value, String _postfix) {
        int startIndex = _buffer.length();
        _buffer.append(Integer.toString(_value));
        // Single-digit values get a leading zero, so 7 becomes "07".
        if (_buffer.length() - startIndex == 1)
            _buffer.insert(_buffer.length() - 1, "0");
        _buffer.append(_postfix);
    }

    /**
     * Connects to server using HttpConnection
     * 
     * @param _url
     *            path appended to the server URL or host
     * @param _request
     *            Request message in form of String, or null for a GET request
     * @param _isServerUrl
     *            whether the server URL is used instead of the host
     * @return Result of HTTP request in form of String, or null if it is empty
     */
    public static String httpRequest(String _url, String _request, boolean _isServerUrl) throws Exception {

        HttpConnection httpConn = null;
        DataOutputStream os = null;
        DataInputStream is = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        String responseString = null;

        String url;

        if (_isServerUrl) {
            // Without a server URL, the request goes to the host in serverAddress over plain http.
            url = new StringBuffer(String.valueOf(LoginForm.serverUrl)).append(_url).toString();
        }

        else {
            url = new StringBuffer("http://").append(LoginForm.serverAddress).append(_url).toString();
        }

        // Open connection to server
        httpConn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);

        httpConn.setRequestMethod(_request != null ? HttpConnection.POST : HttpConnection.GET);
        // The host is also sent as X-Online-Host, a header some operator gateways use to route
        // requests.
        httpConn.setRequestProperty("X-Online-Host", LoginForm.serverAddress);
        httpConn.setRequestProperty("Content-Type", "text/xml");
        httpConn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");

        // In case there's an XML to send
        if (_request != null) {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // writeUTF encodes in modified UTF-8 behind a 2-byte length prefix. It throws if the
            // encoded request exceeds 65535 bytes.
            dos.writeUTF(_request);

            byte[] data = baos.toByteArray();

            // Request parameters; the two-byte length prefix of writeUTF is skipped
            httpConn.setRequestProperty("Content-Length", new StringBuffer().append(data.length - 2).toString());
            os = httpConn.openDataOutputStream();
            os.write(data, 2, data.length - 2);
        }

        try {

            if (httpConn.getResponseCode() == HttpConnection.HTTP_OK) {
                // When the server gives no length (-1 or 0), the body is read byte by byte into a
                // buffer that grows by 1024 bytes each time it fills.
                int length = (int) httpConn.getLength();
                is = httpConn.openDataInputStream();
                byte data[];
                int count = 0;
                if (length <= 0) {

                    int dataIncreaseStep = 1024;
                    int iterator = dataIncreaseStep;
                    data = new byte[iterator];

                    int tempData;

                    while ((tempData = is.read()) != -1) {

                        data[count] = (byte) tempData;
                        count++;

                        // Grows only when full, so data always has room for the next byte.
                        if (count == iterator) {
                            iterator += dataIncreaseStep;
                            byte[] tempBuffer = new byte[iterator];
                            System.arraycopy(data, 0, tempBuffer, 0, count);
                            data = tempBuffer;
                        }
                    }
                } else {
                    data = new byte[(int) httpConn.getLength()];
                    is.readFully(data);
                }
                // Only the bytes actually read are decoded. An empty body falls through to return
                // null.
                responseString = new String(data, 0, length > 0 ? length : count, "UTF-8");

                if (responseString.length() > 0) {
                    return responseString;
                }
            } else {
                // Non-200 responses and every read failure reach the caller as the same
                // "connection error!" exception.
                throw new Exception("invalid response");
            }
        } catch (Exception err) {
            err.printStackTrace();
            throw new Exception("connection error!");
        } finally {
            // Every stream and the connection are closed on all paths. Errors from closing are
            // ignored.
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception ex) {
                }
            }
            baos = null;

            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception ex) {
                }
            }
            dos = null;

            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }

            is = null;

            if (os != null) {
                try {
                    os.close();
                } catch (Exception ex) {
                }
            }

            os = null;

            if (httpConn != null) {
                try {
                    httpConn.close();
                } catch (Exception ex) {
                }
            }

            httpConn = null;
        }

        return null;
    }

    /**
     * Escapes some special characters in the string, which can be harmful to the XML structure.
     * 
     * @param _text
     *            String to be escaped
     * @return Escaped String
     */
    public static String escapeXml(String _text) {
        StringBuffer buffer = new StringBuffer();
        // Null text throws NullPointerException.
        for (int i = 0; i < _text.length(); i++) {
            switch (_text.charAt(i)) {
                case '<':
                    buffer.append("&lt;");
                    break;
                case '>':
                    buffer.append("&gt;");
                    break;
                case '&':
                    buffer.append("&amp;");
                    break;
                case '"':
                    buffer.append("&quot;");
                    break;
                case '\'':
                    buffer.append("&apos;");
                    break;
                default:
                    buffer.append(_text.charAt(i));
            }
        }
        if (buffer.length() > 0)
            return buffer.toString();
        else
            return "";
    }
}
