/*
 * Holds process-wide state in static fields and fills them once in onCreate, which the platform
 * runs before any activity or service of the app starts. Startup opens the preferences file and
 * configures the default Realm database. It then parses the countries string array into two lookup
 * maps, caches every flag drawable, and builds name-sorted language and country lists from those
 * maps. Other classes read and write the static fields directly, such as the socket, the change
 * flags and the per-conversation maps, and nothing here synchronizes that access. Ad unit IDs are
 * read from string resources before the ads SDK is initialized.
 */
package com.lantafen.app;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.LongSparseArray;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;
import com.lantafen.R;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.socket.client.Socket;

import androidx.multidex.MultiDexApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Country;
import model.Language;

import app.flags.LanguageFlags;

public class AppController extends MultiDexApplication {
    /**
     * Shared Socket.IO client. ChatSocketService creates it, reconnects it and sets it back to
     * null on teardown.
     */
    public static Socket socket;

    // Languages sorted by name
    public static List<Language> languageList;

    // Countries with their flag drawable resource IDs, sorted by name
    public static List<Country> countryList;

    // This is a lookup map to enable translation of country ID to name (no flag)
    public static Map<Integer, String> countryNames;

    // This is a lookup map to enable translation of country name to ID (no flag)
    public static Map<String, Integer> countryIds;

    // This is a shared preference handler
    public static SharedPreferences preferences;

    /**
     * Draft text keyed by conversation ID. It is created empty in onCreate, so it is null until
     * startup has run.
     */
    public static LongSparseArray<String> draftsByConversation;

    /**
     * Cache subdirectory paths for voice and image files, set in onCreate. Only the path strings
     * are built; no directory is created here.
     */
    public static String voicesPath, imagesPath;

    /**
     * Signals that pending changes need a refresh. FirebaseNotificationService sets several of
     * them when a push arrives, and readers check them later.
     */
    public static boolean conversationsChanged = false, profileChanged = false, blockListChanged = false, hasNewActivity = false, conversationVisible = false, hasNewPost = false, hasNewNotification = false, conversationsVisible = false, giftReceived = false, mainActivityVisible = false;

    /**
     * Unread message counts keyed by conversation ID. Unlike the draft map, it is created at class
     * load rather than in onCreate.
     */
    public static LongSparseArray<Integer> unreadCountsByConversation = new LongSparseArray<>();

    // allows fast access to all country flags
    public static final Map<Integer, Drawable> drawableCache = new HashMap<>();

    /**
     * Reads countryNames, so it must run after loadCountryNames. The flag is looked up by country
     * ID and is null for an ID with no entry in flagResources.
     */
    private List<Country> buildCountryList() {


        List<Country> countries = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : countryNames.entrySet()) {
            countries.add(new Country(entry.getKey(), entry.getValue(), LanguageFlags.flagResources.get(entry.getKey()), false));
        }

        // Orders names case-insensitively, so "chad" sorts before "Chile". A HashMap iterates in
        // no stable order, so this sort alone fixes the display order.
        Collections.sort(countries, (leftCountry, rightCountry) -> {
            String leftName = leftCountry.getName();
            String rightName = rightCountry.getName();
            return leftName.compareToIgnoreCase(rightName);
        });
        return countries;
    }

    @SuppressLint("UseSparseArrays")
    private Map<Integer, String> loadCountryNames() {

        // Each array item has the form "<id>|<name>", so "7|Chad" maps key 7 to "Chad". The split
        // limit of 2 cuts only at the first bar, so a name containing "|" stays whole. An item
        // without a bar, or with a non-numeric ID, throws and aborts startup. If an ID repeats,
        // the later item wins.
        String[] countries = getResources().getStringArray(R.array.countries);
        Map<Integer, String> map = new HashMap<>(countries.length);
        for (String country : countries) {
            final String[] idAndName = country.split("\\|", 2);
            final Integer countryId = Integer.valueOf(idAndName[0]);
            final String countryName = idAndName[1];
            map.put(countryId, countryName);
        }
        return map;
    }

    private List<Language> buildLanguageList() {

        List<Language> languages = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : LanguageFlags.languageNames.entrySet()) {
            languages.add(new Language(entry.getKey(), entry.getValue(), false));
        }
        // Uses the same case-insensitive order as the country list, over the language names held
        // in LanguageFlags.
        Collections.sort(languages, (leftLanguage, rightLanguage) -> {
            String leftName = leftLanguage.getName();
            String rightName = rightLanguage.getName();
            return leftName.compareToIgnoreCase(rightName);
        });
        return languages;
    }

    @SuppressLint("UseSparseArrays")
    private Map<String, Integer> loadCountryIds() {
        // Inverts loadCountryNames over the same array. If two items share a name, the later ID
        // replaces the earlier one.
        String[] countries = getResources().getStringArray(R.array.countries);
        Map<String, Integer> map = new HashMap<>(countries.length);
        for (String country : countries) {
            final String[] idAndName = country.split("\\|", 2);
            final Integer countryId = Integer.valueOf(idAndName[0]);
            final String countryName = idAndName[1];
            map.put(countryName, countryId);
        }
        return map;
    }

    public static String interstitialAdId = "ca-app-pub-3940256099942544/1033173712"; // The default is the test ID
    public static String rewardedAdId = "ca-app-pub-3940256099942544/5224354917"; // The default is the test ID

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first so later startup code can use it. The services open the same
        // "preferences" file by name.
        AppController.preferences = getSharedPreferences("preferences", MODE_PRIVATE);

        Realm.init(this);
        // A schema change that needs a migration deletes the local database file instead of
        // migrating it, so stored records, such as notifications, are lost on such an upgrade.
        RealmConfiguration config = new RealmConfiguration.Builder().name("lantafen.realm").deleteRealmIfMigrationNeeded().build();
        Realm.setDefaultConfiguration(config);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        androidx.emoji.text.EmojiCompat.init(new androidx.emoji.bundled.BundledEmojiCompatConfig(this).setReplaceAll(true));

        // Both maps must exist before buildCountryList runs, because it reads countryNames.
        AppController.countryNames = this.loadCountryNames();
        AppController.countryIds = this.loadCountryIds();

        // Create the constant id->drawable cache
        for (int drawable : LanguageFlags.flagResources.values()) {
            // The cache is keyed by drawable resource ID, not by country ID. Loading every flag
            // once lets rows reuse the Drawable instead of resolving the resource again.
            drawableCache.put(drawable, ContextCompat.getDrawable(this, drawable));
        }

        AppController.languageList = buildLanguageList();
        AppController.countryList = buildCountryList();
        AppController.draftsByConversation = new LongSparseArray<>();

        // Built from the app cache directory, for example "<cache>/Voices".
        AppController.voicesPath = getCacheDir() + File.separator + "Voices";
        AppController.imagesPath = getCacheDir() + File.separator + "Images";

        // These resource values replace the default IDs before the ads SDK starts.
        interstitialAdId = getString(R.string.admob_interstitial_id);
        rewardedAdId = getString(R.string.admob_rewarded_id);

        MobileAds.initialize(this);
    }
}
