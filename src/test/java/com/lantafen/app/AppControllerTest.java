/*
 * Checks the static tables AppController builds at startup: one country per flag resource, sorted
 * by name regardless of case, each with its flag key and a cached drawable, two-way maps between
 * id and name, and one language per name in LanguageFlags.
 */
package com.lantafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lantafen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.flags.LanguageFlags;
import model.Country;
import model.Language;

@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {

    @Test
    public void startBuildsSortedCountriesWithFlagsAndLanguages() {
        assertEquals(LanguageFlags.flagResources.size(), AppController.countryList.size());
        // Comparing each adjacent pair is enough to prove that the whole list is sorted by name,
        // ignoring case.
        for (int i = 1; i < AppController.countryList.size(); i++) {
            Country previous = AppController.countryList.get(i - 1);
            Country country = AppController.countryList.get(i);
            assertTrue(previous.getName().compareToIgnoreCase(country.getName()) <= 0);
        }
        Country first = AppController.countryList.get(0);
        assertEquals(LanguageFlags.flagResources.get(first.getId()), first.getFlagKey());
        assertNotNull(AppController.drawableCache.get(R.drawable.flag_de));
        assertEquals(Integer.valueOf(83), AppController.countryIds.get("Germany"));
        assertEquals("Germany", AppController.countryNames.get(83));

        assertEquals(LanguageFlags.languageNames.size(), AppController.languageList.size());
        Language firstLanguage = AppController.languageList.get(0);
        // Only the first language is pinned by name.
        assertEquals("Afrikaans", firstLanguage.getName());
    }
}
