package event;

/**
 * EventBus message: the token balance changed, so screens showing it reload it.
 */
public class UpdateEvent {

    public UpdateEvent() {
    }
}
