/*
 * Supplies an identity that persists per install: a random UUID, a generated pronounceable name
 * and an optional user-chosen name, each cached in a static field after the first
 * SharedPreferences read. getUserKey joins the UUID and the display name as "uid:name", and
 * getFirstPart and getSecondPart split such a key back apart.
 */
package app.images;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public abstract class UserIdentity {
	private static String uid;
	private static String randomName;
	private static String providedName;
	
	
	/**
	 * Each syllable is consonant, vowel, consonant; this variant capitalizes only its first
	 * consonant.
	 */
	private static String randomCapitalSyllable() {
		char c1 = pickRandomChar("BCDFGHJKLMNPQRSTVWXZ");
		char c2 = pickRandomChar("aeiouy");
		char c3 = pickRandomChar("bcdfghjklmnpqrstvwxz");
		
		return String.format("%s%s%s", Character.toString(c1), Character.toString(c2), Character.toString(c3));
	}

	private static String randomSyllable() {
		char c1 = pickRandomChar("bcdfghjklmnpqrstvwxz");
		char c2 = pickRandomChar("aeiouy");
		char c3 = pickRandomChar("bcdfghjklmnpqrstvwxz");
		
		return String.format("%s%s%s", Character.toString(c1), Character.toString(c2), Character.toString(c3));
	}

	/**
	 * For "abc:Bob" this returns "Bob". A null key, a key with no colon, or a key ending in a
	 * colon yields "" through the caught exception, because split drops trailing empty pieces.
	 */
	public static String getSecondPart(String uniqueKey) {
		try {
			String[] pieces = uniqueKey.split(":");
			return pieces[1];
		} catch (Exception e) {
			return "";
		}
	}
	
	public static String getUserKey(Context context) {
		return String.format(Locale.US, "%s:%s", getUid(context), getProvidedName(context));
	}


	/**
	 * Loads the stored name once, or generates one and commits it, so the same name survives
	 * restarts. Being synchronized, concurrent first calls cannot generate two different names.
	 */
	public static synchronized String getRandomName(Context context) {
		if (randomName == null || randomName.length() == 0) {
			final String KEY = "kRandomName";
			
			SharedPreferences settings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
			randomName = settings.getString(KEY, null);
			
			if (randomName == null || randomName.length() == 0) {
				randomName = generateRandomName();
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(KEY, randomName);
			    editor.commit();
			}
		}
		return randomName;
	}

	public static String getFirstPart(String uniqueKey) {
		try {
			String[] pieces = uniqueKey.split(":");
			return pieces[0];
		} catch (Exception e) {
			return "";
		}
	}
	

	/**
	 * Reads the user-chosen name from the same preferences file as the random name; when none is
	 * set, it falls back to the random name without saving it as the chosen one.
	 */
	public static synchronized String getProvidedName(Context context) {
		if (providedName == null || providedName.length() == 0) {
			final String KEY = "kRandomName";
			SharedPreferences settings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
			providedName = settings.getString("kUserProvidedName", null);
			if (providedName == null || providedName.length() == 0) {
				providedName = getRandomName(context);
			}
		}
		return providedName;
	}
	
	public static void setProvidedName(Context context, String name) {
		final String KEY = "kRandomName";
		SharedPreferences settings = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		providedName = name;		
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("kUserProvidedName", providedName);
	    editor.commit();
	}


	/**
	 * Creates the UUID once and commits it, so later calls and restarts return the same value.
	 */
	public static synchronized String getUid(Context context) {
		if (uid == null) {
			final String UIDKEY = "kUID";
			SharedPreferences settings = context.getSharedPreferences(UIDKEY, Context.MODE_PRIVATE);
			uid = settings.getString(UIDKEY, null);
			if (uid == null) {
				uid = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(UIDKEY, uid);
			    editor.commit();
			}
		}
		
		return uid;
	}
	
	
	/**
	 * Produces two capitalized six-letter words; for example, "Bak"+"tuz" and "Mol"+"sen" give
	 * "Baktuz Molsen", 13 characters in all.
	 */
	private static String generateRandomName() {
		String n1 = randomCapitalSyllable();
		String n2 = randomSyllable();
		String n3 = randomCapitalSyllable();
		String n4 = randomSyllable();

		return String.format("%s%s %s%s", n1, n2, n3, n4);
	}


	

	
	/**
	 * Picks a uniformly random index, creating a new Random on each call.
	 */
	private static char pickRandomChar(String candidates) {
		int n = new Random().nextInt(candidates.length());
		return candidates.charAt(n);
	}
}
