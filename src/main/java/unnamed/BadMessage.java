/*
 * A frame for a text message that could not be parsed. It carries a detail text and the message
 * id, if one could be read, and compares by value on both.
 */
package unnamed;

public final class BadMessage extends WebSocketUtil {
    public final String detail;

    public final Long messageId;

    public BadMessage(String detail, Long messageId) {


        this.detail = detail;
        this.messageId = messageId;
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof BadMessage) {
                BadMessage that = (BadMessage)other;
                if (this.detail.equals(that.detail)) {

                    if (CodeUtils.areEqual(this.messageId, that.messageId)) {
                        return true;
                    }
                }
            }

            return false;
        } else {
            return true;
        }
    }

    public int hashCode() {

        // The hash is the detail's hash times 31 plus the id's hash, with 0 for a null id. For
        // example, equal details with ids null and 0 hash alike, because Long 0 hashes to 0.
        int result = (this.detail.hashCode() * 31);
        Long id = this.messageId;
        result += id != null ? id.hashCode() : 0;
        return result;
    }

    public String toString() {
        return "Bad(detail=" + this.detail + ", id=" + this.messageId + ")";
    }
}
