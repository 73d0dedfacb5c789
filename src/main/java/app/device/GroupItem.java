/*
 * Holds one group entry whose identity is its seq alone: equals and hashCode compare only seq, so
 * two items with the same seq but different names count as the same entry.
 */
package app.device;

/**
 * One reporter group: its seq as the server sends it, and the name that the spinner shows. The
 * group spinner's ArrayAdapter shows toString() and finds an entry by an item with the same seq.
 */
public class GroupItem {
    private final String seq;
    private final String name;

    public GroupItem(String seq, String name) {
        this.seq = seq;
        this.name = name;
    }

    public String getSeq() {
        return seq;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false; seq itself must not be
        // null, or this call throws.
        return (o instanceof GroupItem) && seq.equals(((GroupItem) o).seq);
    }

    @Override
    public int hashCode() {
        return seq.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
