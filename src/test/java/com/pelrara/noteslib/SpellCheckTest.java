/*
 * Calls NotesUI.spellCheckString from the engine's thread and waits for the jniSpellCheckResult
 * line on the console. The device's spell checker is installed by TestApp.device. The return value
 * says whether an answer will follow: 1 when one is sent, 0 when none is.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpellCheckTest {
    private TestApp console;
    private NotesUI ui;

    @Before
    public void setUp() throws Exception {
        TestApp.device();
        TestApp.eulaAccepted();
        console = TestApp.engine();
        TestApp.launch();
        ui = NotesLib.getInstance().getUi();
    }

    private void assertAnswer(String line) throws Exception {
        // The await runs on an engine-side thread while this thread keeps idling the main looper,
        // so answers that pass through the main thread can arrive.
        assertNotNull(line, TestApp.fromEngine(() -> console.await(line)));
    }

    @Test
    public void theWordsWithTheirSuggestionsReachTheEngine() throws Exception {
        assertEquals(1, (int) TestApp.fromEngine(() -> ui.spellCheckString(5, "teh notes")));
        // Each word is listed with its suggestions: "teh" has two, and the correct "notes" has
        // none.
        assertAnswer("jniSpellCheckResult(5, [[teh, the, ten], [notes]])");
    }

    @Test
    public void aCheckedTextIsAnsweredFromTheCacheAndACorrectWordOrNoWordAnswersNothing() throws Exception {
        assertEquals(1, (int) TestApp.fromEngine(() -> ui.spellCheckString(6, "the")));
        assertAnswer("jniSpellCheckResult(6, [])");
        // Id 7 repeats the text already checked under id 6, and "12 34" has no words; both return
        // 0 and send nothing.
        assertEquals(0, (int) TestApp.fromEngine(() -> ui.spellCheckString(7, "the")));
        assertEquals(0, (int) TestApp.fromEngine(() -> ui.spellCheckString(8, "12 34")));

        TestApp.fromEngine(() -> ui.spellCheckString(9, "wrld"));
        // Null marks a misspelled word that has no suggestions.
        assertAnswer("jniSpellCheckResult(9, [[wrld, null]])");
        // The cached result for "wrld" is answered again with 1, under the new id 10.
        assertEquals(1, (int) TestApp.fromEngine(() -> ui.spellCheckString(10, "wrld")));
        assertAnswer("jniSpellCheckResult(10, [[wrld, null]])");
    }
}
