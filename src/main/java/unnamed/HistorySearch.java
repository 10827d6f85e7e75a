/*
 * Collects every message in Pica.history whose author contains the query, each as a header of a
 * name and the time, then the body. Entries follow history order, each ending in a space and
 * newline. Any exception yields an empty string.
 */
package unnamed;

import pica.Pica;

/*
 * this class search contact in current History session. How it works. this class is initiated by string
 * query which user wants to find in messages, and string label which is equivalent for this messages
 * if it is sent by peer.
 */

public final class HistorySearch {

    private String query = "";

    private String result = "";

    private String label = "";

    public HistorySearch(String _label, String _query) {
        this.label = _label;
        this.query = _query;
    }

    public final String search() {
        try {
            // Cleared on each call, so repeated searches do not pile up.
            this.result = "";
            for (int i = 0; i < Pica.history.size(); i++) {
                Message message;
                // Null entries are skipped. Matching messages of kind 1 are only formatted, while
                // matching messages of any other kind are also passed to
                // Pica.history.markDelivered.
                if ((message = Pica.history.getMessage(i)) != null && message.kind == 1) {
                    if (message.author.indexOf(query) >= 0) {
                        this.result = new StringBuffer(this.result).append(this.formatMessage(message)).append(" \n").toString();
                    }
                } else if (message != null && message.author.indexOf(query) >= 0) {
                    this.result = new StringBuffer(result).append(formatMessage(message)).append(" \n").toString();
                    Pica.history.markDelivered(message);
                }
            }
            if (result.length() != 0 && result != null) {
                return result;
            }
        } catch (Exception ex) {
        }
        return "";
    }

    private String formatMessage(Message message) {
        String result = "";
        if (message == null)
            return result;

        if (message.author.indexOf(query) >= 0) {

            // Kind 1 entries are headed by Pica.userName, all others by the constructor's label.
            // Characters 11 to 15 of Utils.formatDate are the HH:MM part when the year has four
            // digits.
            if (message.kind == 1) {
                result = new StringBuffer(String.valueOf(Pica.userName)).append("(").append(Utils.formatDate(message.timestamp).substring(11, 16)).append("):\n").toString();
            } else {
                result = new StringBuffer(String.valueOf(label)).append("(").append(Utils.formatDate(message.timestamp).substring(11, 16)).append("):\n").toString();
            }

            result = new StringBuffer(result).append(message.body.length() > 0 ? message.body : "").toString();
        }
        result = new StringBuffer(result).append("\n").toString();
        return result;
    }
}
