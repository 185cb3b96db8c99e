/*
 * Holds an ordered list of tag names with no duplicates under one fixed kind, so registry code can
 * group names by category.
 */
package app.images;

import java.util.ArrayList;
import java.util.Iterator;

public class Bucket {
    public static enum Kind {
        Endpoint,
        Digest,
        Payload
    }

    public static enum State {
        Idle,
        Busy
    }

    private ArrayList tags;
    private State state;
    private Kind kind;

    Bucket(Kind kd) {
        kind = kd;
        state = State.Idle;
        tags = new ArrayList();
    }

    private Tag tagAt(int i) {
        return (Tag)tags.get(i);
    }

    private void appendTag(Tag ta) {
        tags.add(ta);
    }

    /**
     * Names are compared exactly, so "cat" and "Cat" become two tags, and adding a name that is
     * already present does nothing.
     */
    public void addTag(String s) {
        boolean found = false;
        Iterator i = getTags().iterator();

        while(i.hasNext()) {
            if (((Tag)i.next()).getName().equals(s)) {
                found = true;
                break;
            }
        }

        if (!found) {
            appendTag(new Tag(s));
        }

    }

    /**
     * Returns the live list, and BucketRegistry removes tags directly through it.
     */
    public ArrayList getTags() {
        return tags;
    }

    Kind getKind() {
        return kind;
    }

    public String getTagName(int i) {
        return tagAt(i).getName();
    }

    public int getTagCount() {
        return tags.size();
    }
}
