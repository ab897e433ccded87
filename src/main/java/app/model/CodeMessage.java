/*
 * Immutable value object pairing an icon id and a message id with a string value, all set once by
 * the constructor and read through getters.
 */
package app.model;

public class CodeMessage {
    public CodeMessage(int iconId, int messageId, String value) {
        this.iconId = iconId;
        this.messageId = messageId;
        this.value = value;
    }

    public int getIconId() { return this.iconId; }
    public int getMessageId() { return this.messageId; }
    public String getValue() { return this.value; }

    private final int iconId;
    private final int messageId;
    private final String value;
};
