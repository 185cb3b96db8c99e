/*
 * Holds one tag name, which is set only at construction because the setter is private.
 */
package app.images;

public class Tag {
    private String name;

    Tag(String n) {
        setName(n);
    }

    private void setName(String n) {
        name = n;
    }

    public String getName() {
        return name;
    }
}
