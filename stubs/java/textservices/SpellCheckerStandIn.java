package textservices;

import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.textservice.SentenceSuggestionsInfo;
import android.view.textservice.SpellCheckerInfo;
import android.view.textservice.SpellCheckerSubtype;
import android.view.textservice.SuggestionsInfo;
import android.view.textservice.TextInfo;

import com.android.internal.textservice.ISpellCheckerSession;
import com.android.internal.textservice.ISpellCheckerSessionListener;
import com.android.internal.textservice.ITextServicesManager;
import com.android.internal.textservice.ITextServicesSessionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's text services ("textservices") with its English spell checker, which
 * Robolectric does not have; the tests' device installs it as that system service. It knows only
 * the words in WORDS: a known word is correct, any other word looks like a typo, suggested with
 * the known words of its length that differ from it in one letter or by two neighbouring letters
 * swapped. Each TextInfo is answered as one sentence of one word, at once.
 */
public final class SpellCheckerStandIn extends ITextServicesManager.Stub {
    static final List<String> WORDS = Arrays.asList("a", "is", "the", "ten", "this", "then", "note",
            "notes", "text", "word", "words", "there", "hello", "world");

    private final SpellCheckerInfo checker;

    public SpellCheckerStandIn() {
        Parcel parcel = Parcel.obtain(); // SpellCheckerInfo has no public constructor
        parcel.writeInt(0);
        parcel.writeString("stand.in/.SpellChecker");
        parcel.writeString(null);
        new ResolveInfo().writeToParcel(parcel, 0);
        parcel.writeTypedList(List.of(new SpellCheckerSubtype(0, "en", "")));
        parcel.setDataPosition(0);
        checker = SpellCheckerInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
    }

    static String[] suggestions(String word) {
        List<String> found = new ArrayList<>();
        for (String known : WORDS) {
            if (known.length() != word.length()) continue;
            int first = -1, differ = 0;
            for (int i = 0; i < word.length(); i++) {
                if (known.charAt(i) != word.charAt(i) && differ++ == 0) first = i;
            }
            boolean swapped = differ == 2 && first + 1 < word.length()
                    && known.charAt(first) == word.charAt(first + 1) && known.charAt(first + 1) == word.charAt(first);
            if (differ == 1 || swapped) found.add(known);
        }
        return found.toArray(new String[0]);
    }

    @Override
    public SpellCheckerInfo getCurrentSpellChecker(int userId, String locale) {
        return checker;
    }

    @Override
    public SpellCheckerSubtype getCurrentSpellCheckerSubtype(int userId, boolean allowImplicitlySelectedSubtype) {
        return checker.getSubtypeAt(0);
    }

    @Override
    public void getSpellCheckerService(int userId, String sciId, String locale, ITextServicesSessionListener tsListener,
            ISpellCheckerSessionListener scListener, Bundle bundle, int supportedAttributes) throws RemoteException {
        // sciId, locale, the bundle and supportedAttributes are all ignored.
        tsListener.onServiceConnected(new ISpellCheckerSession.Stub() {
            @Override
            public void onGetSuggestionsMultiple(TextInfo[] textInfos, int suggestionsLimit, boolean multipleWords)
                    throws RemoteException {
                SuggestionsInfo[] results = new SuggestionsInfo[textInfos.length];
                // multipleWords is ignored: each TextInfo is checked as one word, even if it holds
                // spaces.
                for (int i = 0; i < textInfos.length; i++) results[i] = check(textInfos[i], suggestionsLimit);
                scListener.onGetSuggestions(results);
            }

            @Override
            public void onGetSentenceSuggestionsMultiple(TextInfo[] textInfos, int suggestionsLimit) throws RemoteException {
                SentenceSuggestionsInfo[] results = new SentenceSuggestionsInfo[textInfos.length];
                for (int i = 0; i < textInfos.length; i++) {
                    results[i] = new SentenceSuggestionsInfo(new SuggestionsInfo[] {check(textInfos[i], suggestionsLimit)},
                            new int[] {0}, new int[] {textInfos[i].getText().length()});
                }
                scListener.onGetSentenceSuggestions(results);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onClose() {
            }
        });
    }

    private static SuggestionsInfo check(TextInfo info, int limit) {
        String word = info.getText();
        if (WORDS.contains(word.toLowerCase())) {
            return new SuggestionsInfo(SuggestionsInfo.RESULT_ATTR_IN_THE_DICTIONARY, new String[0],
                    info.getCookie(), info.getSequence());
        }
        String[] found = suggestions(word.toLowerCase());
        return new SuggestionsInfo(SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO,
                Arrays.copyOf(found, Math.min(found.length, limit)), info.getCookie(), info.getSequence());
    }

    @Override
    public void finishSpellCheckerService(int userId, ISpellCheckerSessionListener listener) {
    }

    @Override
    public boolean isSpellCheckerEnabled(int userId) {
        // Always true, whatever the user's settings say.
        return true;
    }

    @Override
    public SpellCheckerInfo[] getEnabledSpellCheckers(int userId) {
        return new SpellCheckerInfo[] {checker};
    }
}
