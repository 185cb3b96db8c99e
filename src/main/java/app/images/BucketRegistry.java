/*
 * Maps each name to a BucketList and, inside that list, finds or lazily creates a Bucket of each
 * requested kind, all in one static map. Lookups create the group and the bucket on first use, so
 * they never return null. removeTagEverywhere drops one name's group and rebuilds every other
 * group without that tag. unlinkTag removes a cross-reference between two names from their
 * Endpoint and Digest buckets.
 */
package app.images;

import java.util.HashMap;
import java.util.Iterator;

public abstract class BucketRegistry {
    private static HashMap registry = new HashMap();

    /**
     * Takes the same path as fetchBucket, so calling getBucket(Kind.Digest, "a") twice returns the
     * same Bucket instance.
     */
    public static Bucket getBucket(Bucket.Kind kd, String name) {
        return findOrCreateBucket(kd, groupFor(name));
    }

    /**
     * Returns the first bucket whose kind matches; when none does, it appends a new empty bucket
     * so later calls find it.
     */
    private static Bucket findOrCreateBucket(Bucket.Kind kd, BucketList group) {
        Bucket result = null;
        for(Iterator bucketIter = group.getBuckets().iterator(); bucketIter.hasNext(); ) {
            Bucket check = (Bucket)bucketIter.next();
            if (kd == check.getKind()) {
                result = check;
                break;
            }
        }

        if (result == null) {
            result = new Bucket(kd);
            group.addBucket(result);
        }

        return result;
    }

    public static Bucket fetchBucket(Bucket.Kind kd, String name) {
        return findOrCreateBucket(kd, groupFor(name));
    }

    private static BucketList groupFor(String name) {
        if (registry == null) {
            registry = new HashMap();
        }

        BucketList grp = (BucketList)registry.get(name);
        if (grp == null) {
            grp = new BucketList();
            registry.put(name, grp);
        }

        return grp;
    }

    /**
     * Removes the named group first, then replaces every other group with new buckets of the same
     * kinds that hold every tag except exact matches of name. Buckets handed out earlier are no
     * longer in the registry afterwards. Putting values under existing keys while iterating keySet
     * is allowed because this does not change the map's structure.
     */
    public static void removeTagEverywhere(String name) {
        registry.remove(name);

        for(Iterator keyIter = registry.keySet().iterator(); keyIter.hasNext(); ) {
            String key = (String)keyIter.next();
            BucketList old = (BucketList)registry.get(key);
            BucketList replacement = new BucketList();
            if (old != null) {
                for(Iterator bucketIter = old.getBuckets().iterator(); bucketIter.hasNext(); ) {
                    Bucket bkt = (Bucket)bucketIter.next();
                    Bucket carry = new Bucket(bkt.getKind());

                    for(Iterator tagIter = bkt.getTags().iterator(); tagIter.hasNext(); ) {
                        Tag tg = (Tag)tagIter.next();
                        if (!tg.getName().equals(name)) {
                            carry.addTag(tg.getName());
                        }
                    }
                    replacement.addBucket(carry);
                }
            }
            registry.put(key, replacement);
        }

    }

    /**
     * Removes name from the Endpoint buckets of name2's group and name2 from the Digest buckets of
     * name's group, ignoring case. For example, unlinkTag("a", "b") drops "A" from b's Endpoint
     * bucket. Either group is created if it does not exist.
     */
    public static void unlinkTag(String name, String name2) {
        BucketList grp = groupFor(name2);
        BucketList rev = groupFor(name);
        Iterator groupIter = grp.getBuckets().iterator();

        Iterator iter;
        Bucket bkt;
        while(groupIter.hasNext()) {
            bkt = (Bucket)groupIter.next();
            if (Bucket.Kind.Endpoint == bkt.getKind()) {
                iter = bkt.getTags().iterator();

                while(iter.hasNext()) {
                    Tag tg = (Tag)iter.next();
                    if (tg.getName().equalsIgnoreCase(name)) {
                        // Removing while iterating works here only because the loop breaks right
                        // after the removal.
                        bkt.getTags().remove(tg);
                        break;
                    }
                }
            }
        }

        iter = rev.getBuckets().iterator();

        while(iter.hasNext()) {
            bkt = (Bucket)iter.next();
            if (Bucket.Kind.Digest == bkt.getKind()) {
                Iterator tagIter = bkt.getTags().iterator();

                while(tagIter.hasNext()) {
                    Tag tg2 = (Tag)tagIter.next();
                    if (tg2.getName().equalsIgnoreCase(name2)) {
                        bkt.getTags().remove(tg2);
                        break;
                    }
                }
            }
        }

    }
}
