package event;

/**
 * EventBus message about conversations. Types: 0 reload the conversations list, 1 show the chat
 * badge, 2 new messages in conversation conversationId, 3 the conversations tab is shown (hide
 * the badge).
 */
public class ConversationEvent {

    private final int type;
    private long conversationId;

    public ConversationEvent(int type) {
        this.type = type;
    }

    public ConversationEvent(int type, long conversationId) {
        this.type = type;
        this.conversationId = conversationId;
    }

    public int getType() {
        return type;
    }

    /**
     * Set for type 2 only; 0 otherwise.
     */
    public long getConversationId() {
        return conversationId;
    }
}
