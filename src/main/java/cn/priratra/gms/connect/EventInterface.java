package cn.priratra.gms.connect;

/**
 * A listener of one server push event; the tag groups listeners for removal.
 */
public abstract class EventInterface {
    private String tag;

    public EventInterface(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public abstract void invoke(Object[] args);
}
