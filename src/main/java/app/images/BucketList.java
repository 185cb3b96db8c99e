/*
 * Keeps one registry name's buckets in insertion order; getBuckets exposes the live list.
 */
package app.images;

import java.util.ArrayList;

public class BucketList {
    private ArrayList buckets;

    BucketList() {
        buckets = new ArrayList();
    }

    public void addBucket(Bucket b) {
        buckets.add(b);
    }

    ArrayList getBuckets() {
        return buckets;
    }
}
